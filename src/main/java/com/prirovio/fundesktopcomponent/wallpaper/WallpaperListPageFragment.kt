/*
 * Shows one catalog's wallpapers in a grid with pull-to-refresh and paging, keeping all list data
 * and load flags in a view model owned by the parent fragment. onCreateView sets up refresh
 * handling and the adapter, then redraws through bindState on every uiTick of the catalog's page
 * state. The first page is requested from onStart (only when this page is the selected pager page)
 * and from onResume. More pages are requested by scrolling down, and a refresh comes from a pull
 * or the error retry button. The refresh indicator stays visible for at least MIN_REFRESH_SPIN_MS
 * through a delayed runnable, which is cancelled before the binding is cleared.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.FragmentWallpaperListPageBinding
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.util.EventBusNotifyEvent
import com.prirovio.fundesktopcomponent.util.SharedPreferencesHelper
import com.prirovio.fundesktopcomponent.wallpaper.adapter.WallpaperAdapter
import com.prirovio.fundesktopcomponent.widget.MyToast
import org.greenrobot.eventbus.EventBus

/**
 * 单个分类的壁纸列表 Fragment。
 *
 * 加载态、列表、分页数据由 [WallpaperCatalogStoreViewModel] 持有。
 */
class WallpaperListPageFragment : Fragment() {

    /**
     * The owner is the parent fragment, so sibling pages share one store, and each page reads its
     * own state through page(catalogId).
     */
    private val store: WallpaperCatalogStoreViewModel by viewModels({ requireParentFragment() })

    private var _binding: FragmentWallpaperListPageBinding? = null
    /**
     * Valid only from onCreateView until onDestroyView. Posted callbacks read _binding instead, so
     * they do nothing once the view is gone.
     */
    private val binding get() = _binding!!

    private val catalogId: String by lazy { requireArguments().getString(ARG_CATALOG_ID).orEmpty() }

    private var wallpaperAdapter: WallpaperAdapter? = null
    /**
     * Zero means no spin is being timed. Otherwise it holds the elapsedRealtime at which the
     * indicator was first shown.
     */
    private var refreshSpinStartedAt: Long = 0L
    // 延迟隐藏刷新指示器的回调
    private var hideRefreshRunnable: Runnable? = null
    /**
     * Both flags are reloaded on every onResume and decide whether scrolling posts the
     * floating-hint events.
     */
    private var isCloseFloat = false // 判断用户是否关闭悬浮提示语的标识
    private var userIsVip = false // 判断用户是否是VIP的标识

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentWallpaperListPageBinding.inflate(inflater, container, false)
        initRefresh()
        initWallpaperRvAdapter()

        // 订阅 uiTick，每次状态变更时重绘
        val state = store.page(catalogId)
        // The observer is tied to viewLifecycleOwner, so it stops at onDestroyView. bindState
        // rereads the whole state on each tick.
        state.uiTick.observe(viewLifecycleOwner) { bindState(state) }

        return binding.root
    }

    override fun onStart() {
        super.onStart()
        // onStart loads only for the selected pager page, while onResume below calls
        // ensureFirstPage with no such check.
        if (isSelectedPagerPage()) {
            store.ensureFirstPage(catalogId)
        }
    }

    override fun onResume() {
        super.onResume()
        // Tells the shared store which catalog is in the foreground.
        store.currentCatalogId = catalogId
        refreshVipFloatState()
        store.ensureFirstPage(catalogId)
    }

    // 本页对应的分类是否是外层 ViewPager2 当前选中的页
    private fun isSelectedPagerPage(): Boolean {
        val pager = parentFragment?.view?.findViewById<ViewPager2>(R.id.viewPager) ?: return false
        val index = store.catalogs.indexOfFirst { it.id == catalogId }
        // Returns false when the catalog is not in store.catalogs (index -1) or when the parent
        // view or pager cannot be found.
        return index >= 0 && index == pager.currentItem
    }

    override fun onDestroyView() {
        // Runs while the binding still exists, so removeCallbacks can reach the refresh layout.
        cancelHideRefresh()
        // 释放广告 item 持有的原生广告引用
        wallpaperAdapter?.releaseAds()
        wallpaperAdapter = null
        _binding = null
        super.onDestroyView()
    }

    private fun refreshVipFloatState() {
        isCloseFloat = SharedPreferencesHelper(requireContext()).getBoolean("isCloseFloat")
        // True only when the hint has not been closed and the cached memberStatus equals 2. A null
        // cache gives false.
        userIsVip = !isCloseFloat && UserInfoCache.getCache(requireContext())?.memberStatus == 2
    }

    /* ================= 下拉刷新 UI ================= */

    private fun initRefresh() {
        binding.refreshLayout.setColorSchemeColors(Color.parseColor("#F43AA9"))
        binding.refreshLayout.setOnRefreshListener {
            store.refresh(catalogId)
        }

        // 外层 AppBarLayout 已上滑收起时，视为子 View 仍可上滑，不触发下拉刷新
        binding.refreshLayout.setOnChildScrollUpCallback { _, _ ->
            val wallpapersFragment = parentFragment?.parentFragment as? WallpapersFragment
            val appBarLayout = wallpapersFragment?.appBarLayout
            // Returning true makes SwipeRefreshLayout treat the child as still able to scroll up,
            // so a pull does not refresh while the app bar top is above zero.
            appBarLayout != null && appBarLayout.top < 0
        }

        binding.errorResultRefreshTv.setOnClickListener {
            store.refresh(catalogId)
        }
    }

    /**
     * 根据 state 更新下拉刷新指示器：
     * - shouldShow=true：立即显示并开始计时；
     * - shouldShow=false：保证至少展示 [MIN_REFRESH_SPIN_MS] 后再关闭。
     */
    private fun updateRefreshIndicator(shouldShow: Boolean) {
        val b = _binding ?: return
        val srl = b.refreshLayout
        if (shouldShow) {
            cancelHideRefresh()
            // A repeated show keeps the first start time, so the minimum duration is measured from
            // the first show.
            if (refreshSpinStartedAt == 0L) {
                refreshSpinStartedAt = SystemClock.elapsedRealtime()
            }
            srl.isRefreshing = true
            // post 到下一帧再设置一次，确保指示器显示
            srl.post {
                // If a hide has reset the timer before this frame runs, the indicator is not shown
                // again.
                if (refreshSpinStartedAt == 0L) return@post
                _binding?.refreshLayout?.isRefreshing = true
            }
            return
        }
        // Nothing is shown or pending, so there is nothing to hide.
        if (refreshSpinStartedAt == 0L && !srl.isRefreshing && hideRefreshRunnable == null) return
        // If the indicator is spinning with no recorded start, such as after a user pull, timing
        // starts now and it spins for the full minimum.
        if (refreshSpinStartedAt == 0L) refreshSpinStartedAt = SystemClock.elapsedRealtime()

        val elapsed = SystemClock.elapsedRealtime() - refreshSpinStartedAt
        // Example: shown at 1000 ms and asked to hide at 1200 ms gives 666 - 200 = 466 ms of
        // remaining delay.
        val remaining = MIN_REFRESH_SPIN_MS - elapsed
        if (remaining <= 0L) {
            cancelHideRefresh()
            srl.isRefreshing = false
            refreshSpinStartedAt = 0L
            return
        }
        // 已在等 hide，不重复 post
        if (hideRefreshRunnable != null) return
        srl.isRefreshing = true
        val r = Runnable {
            // Clearing both fields lets the next show start a fresh timer.
            hideRefreshRunnable = null
            refreshSpinStartedAt = 0L
            _binding?.refreshLayout?.isRefreshing = false
        }
        hideRefreshRunnable = r
        srl.postDelayed(r, remaining)
    }

    private fun cancelHideRefresh() {
        hideRefreshRunnable?.let { _binding?.refreshLayout?.removeCallbacks(it) }
        hideRefreshRunnable = null
    }

    /* ================= RecyclerView ================= */
    private fun initWallpaperRvAdapter() {
        val state = store.page(catalogId)
        // Span count and span sizes both come from the adapter, so some rows may span differently
        // from single wallpaper cells.
        binding.rvContent.layoutManager = GridLayoutManager(requireContext(), WallpaperAdapter.GRID_SPAN_COUNT)
        wallpaperAdapter = WallpaperAdapter(requireActivity(), state.wallpaperList).apply {
            (binding.rvContent.layoutManager as GridLayoutManager).spanSizeLookup =
                createSpanSizeLookup()

            // Opens the detail screen with the catalog id, the clicked position, the current page
            // data and the full wallpaper list.
            onItemClickFunction = { position ->
                startActivity(Intent(context, WallpaperDetailActivity::class.java).apply {
                    putExtra("isHomePage", true)
                    putExtra("id", catalogId)
                    putExtra("currentPosition", position)
                    // 显式使用 Parcelable 重载
                    putExtra("currentPageData", state.currentPageData as Parcelable?)
                    putParcelableArrayListExtra("currentWallpaperList", state.wallpaperList)
                })
            }
        }
        binding.rvContent.adapter = wallpaperAdapter

        // 让 AppBar 跟随本子页 RV 滚动收起 / 展开
        (parentFragment?.parentFragment as? WallpapersFragment)?.attachAppBarScroll(binding.rvContent)

        // 关闭 ItemAnimator，不使用 item 动画
        binding.rvContent.itemAnimator = null

        // 滚动到底部时加载下一页
        binding.rvContent.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Only downward scrolling can trigger paging.
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as GridLayoutManager
                val lastVisibleItem = lm.findLastVisibleItemPosition()
                val adapterItemCount = wallpaperAdapter?.itemCount ?: state.wallpaperList.size
                // This fires on every scroll event while the last item is visible and
                // currentPageData is non-null, so loadMore can be called many times in a row.
                if (lastVisibleItem >= adapterItemCount - 1 && state.currentPageData != null) {
                    store.loadMore(catalogId)
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                val layoutManager = recyclerView.layoutManager as GridLayoutManager
                val itemCount = layoutManager.itemCount
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // 停滚时预加载可见区之后若干项的封面
                    val preloadStart = lastVisibleItemPosition + 1
                    // Example: the last visible item is 20 and itemCount is 25, so covers 21
                    // through 24 are preloaded. If preloadEnd is below preloadStart, the range is
                    // empty.
                    val preloadEnd = (lastVisibleItemPosition + COVER_PRELOAD_AHEAD).coerceAtMost(itemCount - 1)
                    for (i in preloadStart..preloadEnd) {
                        try {
                            // 列表位置 → wallpaperList 下标
                            val wallpaperIndex = wallpaperAdapter?.wallpaperIndexOf(i) ?: -1
                            if (wallpaperIndex < 0 || wallpaperIndex >= state.wallpaperList.size) continue
                            val wallpaper = state.wallpaperList[wallpaperIndex]
                            val preloadUrl = wallpaper.coverPreviewUrl ?: wallpaper.coverUrl
                            if (preloadUrl.isNullOrEmpty()) continue
                            Glide.with(this@WallpaperListPageFragment)
                                .load(preloadUrl)
                                .preload()
                        } catch (_: Throwable) {
                            // Any exception stops the preload for the rest of this idle event.
                            break
                        }
                    }
                }

                // 滚动时显示悬浮提示语，这里注意判断：
                // 当用户是VIP会员或者选择不再展示用户点击时，就不弹出悬浮提示语。
                if (!isCloseFloat && !userIsVip) {
                    // 控制悬浮提示语的展示与隐藏
                    when (newState) {
                        // Posts an event with 1 when scrolling stops, and posts 0 while dragging
                        // or settling.
                        RecyclerView.SCROLL_STATE_IDLE ->
                            EventBus.getDefault().post(EventBusNotifyEvent(1))

                        RecyclerView.SCROLL_STATE_DRAGGING, RecyclerView.SCROLL_STATE_SETTLING ->
                            EventBus.getDefault().post(EventBusNotifyEvent(0))
                    }
                }
            }
        })
    }

    /* ================= 数据 → UI ================= */
    private fun bindState(state: WallpaperListPageState) {
        val b = _binding ?: return
        // Both checks stop a tick that arrives without a view or adapter.
        val rvAdapter = wallpaperAdapter ?: return

        // 1. 下拉刷新指示器
        updateRefreshIndicator(state.loading && (state.fromPullRefresh || !state.hasLoadedSuccess))

        // 2. Toast
        state.errorToast?.let { msg -> MyToast(requireContext(), msg).show() }

        if (state.hasLoadedSuccess) {
            if (state.resetAdsOnNextBind) {
                rvAdapter.onWallpapersReset()
                // The flag is cleared after one reset, so later binds call onWallpapersChanged.
                state.resetAdsOnNextBind = false
            } else {
                rvAdapter.onWallpapersChanged()
            }
        }
        // The error layout shows only for a failed load with an empty list. The no-result layout
        // shows only for a finished, successful, empty load.
        b.errorLayout.visibility = if (state.loadFailed && state.wallpaperList.isEmpty()) View.VISIBLE else View.GONE
        b.noResultLayout.visibility = if (state.hasLoadedSuccess && state.wallpaperList.isEmpty() && !state.loading) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * The shortest time the refresh spinner stays visible once shown.
         */
        private const val MIN_REFRESH_SPIN_MS = 666L

        /** 停滚时预加载封面的项数 */
        private const val COVER_PRELOAD_AHEAD = 8

        /** 静态壁纸类型 */
        const val COLLECT_STATIC = 3

        /** 动态壁纸类型 */
        const val COLLECT_LIVE = 4

        private const val ARG_CATALOG_ID = "arg_catalog_id"
        private const val ARG_COLLECT_TYPE = "arg_collect_type"

        fun newInstance(
            catalogId: String, collectEventType: Int,
        ) = WallpaperListPageFragment().apply {
            // Arguments go into the fragment Bundle, which Android restores when the fragment is
            // recreated. catalogId is read lazily from there.
            arguments = Bundle().apply {
                putString(ARG_CATALOG_ID, catalogId)
                putInt(ARG_COLLECT_TYPE, collectEventType)
            }
        }
    }
}
