/*
 * Holds the mutable state of one paged wallpaper list: load flags, the accumulated items, the
 * latest page result and the running job. Observers of uiTick redraw when it changes.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import androidx.lifecycle.MutableLiveData
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperResult
import kotlinx.coroutines.Job

/** [WallpaperListPageState] 持有分页数据与 [MutableLiveData] uiTick。 */
class WallpaperListPageState {
    var loading = false
    var loadFailed = false
    var fromPullRefresh = false
    var errorToast: String? = null
    var lastChange: ListChange = ListChange.Idle
    var hasLoadedSuccess = false
    var resetAdsOnNextBind: Boolean = false

    val wallpaperList = ArrayList<WallpaperBean>()
    var currentPageData: WallpaperResult? = null

    var job: Job? = null
    val uiTick = MutableLiveData(0)

    /**
     * Sets LiveData.value, so call it on the main thread; each call adds one, e.g. 3 becomes 4.
     */
    fun notifyUi() {
        uiTick.value = (uiTick.value ?: 0) + 1
    }
}
