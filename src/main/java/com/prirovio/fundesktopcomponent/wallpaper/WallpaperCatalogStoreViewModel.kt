/*
 * Loads the catalog list, then keeps one paged wallpaper list state per catalog id for the life of
 * the ViewModel. Requests run on the IO dispatcher, and the results are written back on
 * viewModelScope's main dispatcher, then notified. The usual order is loadCatalogs, then
 * ensureFirstPage for each shown catalog, refresh on pull and loadMore near the end; applyFavorite
 * patches every page state in place.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.util.GlobalConstant
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 壁纸栏目与各栏目分页列表。栏目页（动态 / 静态）持有，各列表页共享。
 * 每个栏目的 [WallpaperListPageState] 只在这里修改，改完在主线程 notifyUi。
 */
class WallpaperCatalogStoreViewModel : ViewModel() {
    /** 静态壁纸（true）或动态壁纸（false） */
    var staticList = false

    /** 当前选中的栏目 id */
    var currentCatalogId: String? = null

    /**
     * Replaced only by a successful, non-empty catalog load.
     */
    var catalogs: List<TitleItem> = emptyList()
        private set

    private val _catalogsReady = MutableLiveData(false)
    val catalogsReady: LiveData<Boolean> = _catalogsReady
    private val _catalogLoadFailed = MutableLiveData(false)
    val catalogLoadFailed: LiveData<Boolean> = _catalogLoadFailed

    private val pages = HashMap<String, WallpaperListPageState>()
    /**
     * Blocks a second catalog request while one runs; once it finishes, a retry can start.
     */
    private var catalogJob: Job? = null

    fun loadCatalogs(styleCode: String) {
        if (catalogJob?.isActive == true) return
        catalogJob = viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { HomePageDataSource.getCatalogList(styleCode) }
            val list = result.result?.childrenList.orEmpty()
            // An empty catalog list counts as a failure, so the error view and retry show.
            if (result.success && list.isNotEmpty()) {
                catalogs = list
                _catalogLoadFailed.value = false
                _catalogsReady.value = true
            } else {
                _catalogLoadFailed.value = true
            }
        }
    }

    /**
     * Creates an empty state on first use, so each catalog id maps to the same state object from
     * then on.
     */
    fun page(catalogId: String): WallpaperListPageState = pages.getOrPut(catalogId) { WallpaperListPageState() }

    /** 尚未加载成功且没有请求在跑时加载第一页 */
    fun ensureFirstPage(catalogId: String) {
        val state = page(catalogId)
        // A failed first load leaves hasLoadedSuccess false, so a later call retries.
        if (state.hasLoadedSuccess || state.loading) return
        load(catalogId, 1, fromPullRefresh = false)
    }

    /** 从第一页重新加载，取消进行中的请求 */
    fun refresh(catalogId: String) {
        load(catalogId, 1, fromPullRefresh = true)
    }

    /** 按服务端的 pageNum / pages 加载下一页 */
    fun loadMore(catalogId: String) {
        val state = page(catalogId)
        // Nothing to continue before the first page arrives; e.g. after pageNum 3 of pages 3 the
        // next check stops too.
        val data = state.currentPageData ?: return
        if (state.loading || data.pageNum >= data.pages) return
        load(catalogId, data.pageNum + 1, fromPullRefresh = false)
    }

    /** 详情页收藏变化：type 与本栏目类型一致时，按 id 更新该壁纸（当前栏目先试 position） */
    fun applyFavorite(collectType: Int, type: Int, position: Int, collect: Boolean, id: String?) {
        // Events for the other wallpaper type, or with no id, are ignored.
        if (type != collectType || id == null) return
        pages.forEach { (catalogId, state) ->
            val list = state.wallpaperList
            // The position hint is used only in the current catalog and only when the id matches
            // there; other catalogs search by id because positions differ between lists.
            val index = if (catalogId == currentCatalogId && list.getOrNull(position)?.id == id) position
            else list.indexOfFirst { it.id == id }
            // Skips an absent or unchanged wallpaper so no needless notify goes out.
            if (index < 0 || list[index].collect == collect) return@forEach
            list[index].collect = collect
            state.lastChange = ListChange.Updated(index)
            notify(state)
        }
    }

    private fun load(catalogId: String, pageNum: Int, fromPullRefresh: Boolean) {
        val state = page(catalogId)
        // Cancelling first makes a refresh supersede a running loadMore and the reverse, so only
        // the latest request writes this state.
        state.job?.cancel()
        state.loading = true
        state.loadFailed = false
        state.fromPullRefresh = fromPullRefresh
        // Notified before launching so the UI can show the loading state.
        notify(state)
        state.job = viewModelScope.launch {
            val result = withContext(Dispatchers.IO) {
                HomePageDataSource.getWallpaperList(catalogId, pageNum, GlobalConstant.PAGE_SIZE)
            }
            val data = result.result
            // Loading is cleared on success and on failure alike.
            state.loading = false
            if (result.success && data != null) {
                val records = data.records.orEmpty()
                // Page 1 replaces the list: clear, mark Reset and ask for ads to be reset on the
                // next bind.
                if (pageNum == 1) {
                    state.wallpaperList.clear()
                    state.lastChange = ListChange.Reset
                    state.resetAdsOnNextBind = true
                } else {
                    // from is the size before appending, e.g. 20 items plus 20 new gives
                    // Appended(20, 20).
                    state.lastChange = ListChange.Appended(state.wallpaperList.size, records.size)
                }
                state.wallpaperList.addAll(records)
                state.currentPageData = data
                state.hasLoadedSuccess = true
            } else {
                // On failure the list and currentPageData stay as they were, so loadMore resumes
                // from the last good page.
                state.loadFailed = true
                state.errorToast = "数据加载失败，请稍后重试"
            }
            notify(state)
        }
    }

    /** 通知界面；errorToast 只随这一次通知展示 */
    private fun notify(state: WallpaperListPageState) {
        state.notifyUi()
        // Cleared after notifying, so a later notify such as a favorite update does not show the
        // toast again.
        state.errorToast = null
    }
}
