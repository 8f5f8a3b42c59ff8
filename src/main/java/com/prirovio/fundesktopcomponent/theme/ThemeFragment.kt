/*
 * Shows a two-column grid of theme templates under a horizontal category strip, loaded page by
 * page from the theme repository. onCreateView sets up pull-to-refresh and the grid, then
 * getCatalogList fetches the categories. setTitleRvAdapter picks the first category and calls
 * getThemeList, which fetches a page into themeList. Category taps, pull-to-refresh and the scroll
 * listener share catalogId and page, setting them before each getThemeList call. The scroll
 * listener reads currentPageData and currentJob to decide whether another page exists and whether
 * a fetch is still running.
 */
package com.prirovio.fundesktopcomponent.theme

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.BuildConfig
import com.prirovio.fundesktopcomponent.FunDesktopComponent
import com.prirovio.fundesktopcomponent.base.BaseFragment
import com.prirovio.fundesktopcomponent.databinding.FragmentThemeBinding
import com.prirovio.fundesktopcomponent.theme.adapter.ThemeListAdapter
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import com.prirovio.fundesktopcomponent.theme.bean.ThemeResult
import com.prirovio.fundesktopcomponent.util.CenterLayoutManager
import com.prirovio.fundesktopcomponent.util.GlobalConstant
import com.prirovio.fundesktopcomponent.wallpaper.adapter.TitleAdapter
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleBean
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleItem
import java.net.UnknownHostException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
@Description:    主题内容显示
 */
class ThemeFragment : BaseFragment() {

    private lateinit var binding: FragmentThemeBinding
    /**
     * Categories from the last successful catalog fetch, cleared and refilled each time; whether
     * it is empty decides if the error layout can appear.
     */
    private val categoryList = arrayListOf<TitleItem>()
    /**
     * Backing list handed to ThemeListAdapter; later pages are appended to it directly, so the
     * adapter is told about the inserted range by hand.
     */
    private val themeList = arrayListOf<ThemeBean>()
    private var titleAdapter: TitleAdapter? = null
    private var themeAdapter: ThemeListAdapter? = null

    /**
     * Empty until a category is chosen; getThemeList does nothing while it is empty.
     */
    private var catalogId = ""
    /**
     * 1-based page for the next getThemeList call; reset to 1 on refresh or category change.
     */
    private var page = 1
    /**
     * Paging info (pageNum, pages) from the last successful response, read by the scroll listener.
     */
    private var currentPageData: ThemeResult? = null
    /**
     * Job of the latest theme-list request; null before the first one.
     */
    private var currentJob: Job? = null

    companion object {
        const val STYLE_CODE = "theme_template"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentThemeBinding.inflate(inflater, container, false)

        initRefresh()
        initThemeRv()
        getCatalogList()

        return binding.root
    }

    private fun initRefresh() {
        binding.refreshLayout.setColorSchemeColors(Color.parseColor("#F43AA9"))
        // Pull-to-refresh reloads only the first page of the current category, not the category
        // list.
        binding.refreshLayout.setOnRefreshListener {
            page = 1
            getThemeList()
        }

        // Retry restarts from the category list, because the error layout appears only when no
        // categories were loaded.
        binding.errorResultRefreshTv.setOnClickListener {
            getCatalogList()
        }
    }

    private fun initThemeRv() {
        binding.rvContent.layoutManager = GridLayoutManager(requireContext(), 2)

        themeAdapter = ThemeListAdapter(themeList).apply {
            onItemClick = { bean ->
                ThemeDetailActivity.start(requireContext(), bean)
            }
        }

        binding.rvContent.adapter = themeAdapter

        binding.rvContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only downward scrolls (dy > 0) can trigger paging.
                if (dy <= 0) return

                val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
                val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()

                val itemCount = themeAdapter?.itemCount ?: themeList.size
                val result = currentPageData ?: return

                // Load the next page when the last item is reached and no request is running
                if (lastVisiblePosition >= itemCount - 1) {
                    // pageNum is the page last returned and pages is the total: with pageNum 2 and
                    // pages 5 the next request asks for page 3, and at pageNum 5 nothing more is
                    // loaded.
                    if (result.pageNum < result.pages) {
                        // A running request blocks further loads, so repeated scroll events at the
                        // bottom don't request the same page twice.
                        if (currentJob == null || currentJob!!.isCompleted) {
                            page = result.pageNum + 1
                            getThemeList()
                        }
                    }
                }
            }
        })
    }

    private fun getCatalogList() {
        // Runs in lifecycleScope, so the request stops when the fragment's lifecycle ends; the
        // network call itself runs on the IO dispatcher.
        lifecycleScope.launch {
            try {
                showLoadingDialog()
                val result = withContext(Dispatchers.IO) {
                    FunDesktopComponent.instance.createThemeRepository().fetchCatalogList(STYLE_CODE)
                }
                // The error layout is hidden as soon as any response arrives, before success is
                // checked.
                binding.errorLayout.visibility = View.GONE
                if (result.success) {
                    // Its childrenList becomes the category list; a null childrenList gives no
                    // categories.
                    val catalogList = result.result as TitleBean
                    categoryList.clear()
                    categoryList.addAll(catalogList.childrenList ?: arrayListOf())
                    setTitleRvAdapter()
                } else {
                    toast("数据加载失败，请稍后重试")
                    showErrorIfEmpty()
                }
            } catch (e: Exception) {
                // A host-lookup failure gets the network message; any other exception gets the
                // generic retry message.
                if (e is UnknownHostException) {
                    toast("数据加载失败，请检查网络")
                } else {
                    toast("数据加载失败，请稍后重试")
                }
                showErrorIfEmpty()
            } finally {
                dismissLoadingDialog()
            }
        }
    }

    private fun setTitleRvAdapter() {
        // The strip shows only with two or more categories; with one, it stays hidden but that
        // category's themes still load.
        val isShowTitle = categoryList.size > 1
        binding.rvCategory.visibility = if (isShowTitle) View.VISIBLE else View.GONE
        if (isShowTitle) {
            binding.rvCategory.layoutManager = CenterLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            titleAdapter = TitleAdapter(categoryList).apply {
                // A tap reloads the chosen category from page 1 with the loading dialog and
                // scrolls the grid back to the top.
                onItemClickChange = { position ->
                    binding.rvCategory.smoothScrollToPosition(position)
                    catalogId = categoryList[position].id
                    page = 1
                    showLoadingDialog()
                    getThemeList()
                    binding.rvContent.smoothScrollToPosition(0)
                }
            }
            binding.rvCategory.adapter = titleAdapter
            // Marks the first tab as selected, matching the catalogId chosen just below.
            titleAdapter?.currentPosition = 0
        }

        if (categoryList.isNotEmpty()) {
            catalogId = categoryList[0].id
            getThemeList()
        } else {
            // With no categories the grid is emptied and the no-result view is shown.
            themeAdapter?.submitList(emptyList())
            handleNoResult()
        }
    }

    private fun getThemeList() {
        if (catalogId.isEmpty()) {
            // Stops the refresh spinner even though no request is made, e.g. a pull before any
            // category was loaded.
            binding.refreshLayout.isRefreshing = false
            return
        }

        // Kept so the scroll listener can tell whether a request is still in flight. A request
        // still running for an older page or category is cancelled, so its result is never shown.
        currentJob?.cancel()
        currentJob = lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) {
                    FunDesktopComponent.instance.createThemeRepository().fetchThemeList(
                        catalogId = catalogId,
                        currentPage = page,
                        pageSize = GlobalConstant.PAGE_SIZE,
                        tenantCode = BuildConfig.TENANT_CODE,
                        styleCode = STYLE_CODE
                    )
                }
                if (result.success && result.result != null) {
                    currentPageData = result.result
                    val wallpapers = result.result.records ?: arrayListOf()
                    // Page 1 replaces the grid contents; later pages are appended, and an empty
                    // later page changes nothing.
                    if (page == 1) {
                        themeAdapter?.submitList(wallpapers)
                        handleNoResult()
                    } else {
                        if (wallpapers.isNotEmpty()) {
                            // Insertion starts at the old size: with 20 items and 10 new ones,
                            // positions 20 to 29 are reported.
                            val startPosition = themeList.size
                            themeList.addAll(wallpapers)
                            themeAdapter?.notifyItemRangeInserted(startPosition, wallpapers.size)
                        }
                    }
                    binding.errorLayout.visibility = View.GONE
                } else {
                    toast("数据加载失败，请稍后重试")
                    // A failed later page only shows a toast and keeps the items already shown.
                    if (page == 1) showErrorIfEmpty()
                }
            } catch (e: CancellationException) {
                // Rethrown so a request cancelled by a newer one or by the lifecycle shows no
                // error toast.
                throw e
            } catch (e: Exception) {
                if (e is UnknownHostException) {
                    toast("数据加载失败，请检查网络")
                } else {
                    toast("数据加载失败，请稍后重试")
                }
                if (page == 1) showErrorIfEmpty()
            } finally {
                // Runs on every exit, so the spinner and loading dialog are cleared after success,
                // failure or cancellation.
                binding.refreshLayout.isRefreshing = false
                dismissLoadingDialog()
            }
        }
    }

    private fun handleNoResult() {
        binding.noResultLayout.visibility = if (themeList.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showErrorIfEmpty() {
        // The error view appears only when nothing is on screen, with no themes and no categories;
        // otherwise the current content stays visible.
        if (themeList.isEmpty() && categoryList.isEmpty()) {
            binding.errorLayout.visibility = View.VISIBLE
            binding.noResultLayout.visibility = View.GONE
        }
    }
}
