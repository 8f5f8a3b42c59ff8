/*
 * Holds the search screen state in one immutable UiState published through LiveData, and loads the
 * keyword config separately. search, switchTab and loadMore all go through load. load cancels the
 * running job, publishes the starting state, fetches every requested type in parallel on IO and
 * folds the results into a new state. pageInfo remembers the last page and page count for each
 * type. search clears it, and only a successful fetch updates it.
 */
package com.prirovio.fundesktopcomponent.search

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.prirovio.fundesktopcomponent.api.BaseResult
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.api.PageResult
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.search.bean.AppSearchFeature
import com.prirovio.fundesktopcomponent.search.bean.SearchKeywordConfig
import com.prirovio.fundesktopcomponent.util.GlobalConstant
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 搜索页数据：关键词配置，以及按 Tab（ALL / DYNAMIC / STATIC / DESKTOP）搜索功能、动态壁纸、静态壁纸和组件。
 * 全部 Tab 取四类的第一页；单个 Tab 取本类第一页，滑到底部时 [loadMore] 取下一页。
 */
class ResourceSearchViewModel : ViewModel() {

    /**
     * search builds a fresh UiState, so earlier results are dropped. switchTab and loadMore copy
     * the current state and keep its lists.
     */
    data class UiState(
        val keyword: String = "",
        val tab: String = "ALL",
        val searched: Boolean = false,
        val loading: Boolean = false,
        val loadingMore: Boolean = false,
        val error: String? = null,
        val features: List<AppSearchFeature> = emptyList(),
        val dynamic: List<WallpaperBean> = emptyList(),
        val staticWallpapers: List<WallpaperBean> = emptyList(),
        val widgets: List<WidgetsBean> = emptyList(),
    ) {
        val isEmpty: Boolean
            get() = features.isEmpty() && dynamic.isEmpty() && staticWallpapers.isEmpty() && widgets.isEmpty()
    }

    private val _state = MutableLiveData(UiState())
    val state: LiveData<UiState> = _state

    private val _keywordConfig = MutableLiveData<SearchKeywordConfig>()
    val keywordConfig: LiveData<SearchKeywordConfig> = _keywordConfig

    /** 各类型已加载到的页码与总页数 */
    private val pageInfo = HashMap<String, Pair<Int, Int>>()
    /**
     * load cancels this job first, so a response from an older request that arrives late is not
     * written over newer state.
     */
    private var job: Job? = null

    private val current get() = _state.value ?: UiState()

    fun loadKeywordConfig() {
        viewModelScope.launch {
            val result = withContext(Dispatchers.IO) { HomePageDataSource.getSearchKeywordConfig() }
            // 失败时给空配置：不显示轮播提示词与「大家都在搜」
            _keywordConfig.value = result.result.takeIf { result.success } ?: SearchKeywordConfig()
        }
    }

    fun search(keyword: String, tab: String) {
        val word = keyword.trim()
        // Blank input does nothing: no history entry and no state change.
        if (word.isEmpty()) return
        ResourceSearchHistoryStore.record(word)
        pageInfo.clear()
        load(UiState(keyword = word, tab = tab, searched = true, loading = true), typesOf(tab), 1)
    }

    fun switchTab(tab: String) {
        val s = current
        // Before any search only the selected tab changes; nothing is fetched.
        if (!s.searched) {
            _state.value = s.copy(tab = tab)
            return
        }
        load(s.copy(tab = tab, loading = true, loadingMore = false, error = null), typesOf(tab), 1)
    }

    /** 当前 Tab 的下一页；全部 Tab 只展示各类的预览，不分页 */
    fun loadMore() {
        val s = current
        // Does nothing while a load is running, before the first search, or on the ALL tab.
        if (!s.searched || s.loading || s.tab == "ALL") return
        // No entry means this tab has not loaded successfully yet. Example: a stored (2, 5) loads
        // page 3, while (5, 5) stops here.
        val (page, pages) = pageInfo[s.tab] ?: return
        if (page >= pages) return
        load(s.copy(loading = true, loadingMore = true, error = null), listOf(s.tab), page + 1)
    }

    /**
     * ALL fetches features plus the three wallpaper and widget types. Any other tab name is
     * fetched as a single type under that name.
     */
    private fun typesOf(tab: String) = if (tab == "ALL") listOf("FEATURE", "DYNAMIC", "STATIC", "DESKTOP") else listOf(tab)

    private fun load(start: UiState, types: List<String>, page: Int) {
        job?.cancel()
        _state.value = start
        job = viewModelScope.launch {
            val results = withContext(Dispatchers.IO) {
                // One async per type, awaited together, so ALL sends four requests at once. The
                // results come back in the same order as types.
                types.map { type -> async { type to fetch(type, start.keyword, page) } }.awaitAll()
            }
            var next = start.copy(loading = false, loadingMore = false)
            results.forEach { (type, result) ->
                val data = result.result
                if (!result.success || data == null) {
                    // A failed type records an error, but the other types still merge. When
                    // several fail, the message from the last one in order remains.
                    next = next.copy(error = result.message?.takeIf { it.isNotBlank() } ?: "搜索失败，请稍后重试")
                } else {
                    pageInfo[type] = data.pageNum to data.pages
                    // Page 1 replaces that type's list; later pages append to it.
                    next = next.put(type, data.records.orEmpty(), append = page > 1)
                }
            }
            _state.value = next
        }
    }

    /**
     * Features and widgets use their own endpoints. DYNAMIC, STATIC and any other name go to the
     * wallpaper search with the type passed through.
     */
    private fun fetch(type: String, keyword: String, page: Int): BaseResult<out PageResult<*>> = when (type) {
        "FEATURE" -> HomePageDataSource.searchFeatures(keyword, page, GlobalConstant.PAGE_SIZE)
        "DESKTOP" -> HomePageDataSource.searchWidgets(keyword, page, GlobalConstant.PAGE_SIZE)
        else -> HomePageDataSource.searchWallpapers(type, keyword, page, GlobalConstant.PAGE_SIZE)
    }

    @Suppress("UNCHECKED_CAST")
    private fun UiState.put(type: String, records: List<*>, append: Boolean): UiState {
        // Records are cast unchecked to the element type of the target list. This relies on fetch
        // returning the matching page type for each type name.
        fun <T> merge(old: List<T>): List<T> = if (append) old + records as List<T> else records as List<T>
        return when (type) {
            "FEATURE" -> copy(features = merge(features))
            "DYNAMIC" -> copy(dynamic = merge(dynamic))
            "STATIC" -> copy(staticWallpapers = merge(staticWallpapers))
            else -> copy(widgets = merge(widgets))
        }
    }
}
