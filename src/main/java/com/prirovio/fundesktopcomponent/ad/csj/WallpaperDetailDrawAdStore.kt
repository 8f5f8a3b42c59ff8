/*
 * Fetches the detail-page draw placement and keeps the latest result, null included, in a volatile
 * field. getCodeId can then read it from any thread without suspending.
 */
package com.prirovio.fundesktopcomponent.ad.csj

import com.prirovio.fundesktopcomponent.ad.AdScene

/** 壁纸详情页 Draw 广告位（[AdScene.WALLPAPER_DETAILS_DRAW]） */
object WallpaperDetailDrawAdStore {

    @Volatile private var last: AdPlacement? = null

    suspend fun fetchPlacement(): AdPlacement? =
        fetchAdPlacement(AdScene.WALLPAPER_DETAILS_DRAW).also { last = it }

    /** 最近一次 [fetchPlacement] 取到的代码位 */
    fun getCodeId(): String? = last?.codeId
}
