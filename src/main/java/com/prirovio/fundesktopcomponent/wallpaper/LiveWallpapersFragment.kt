/*
 * Shows live wallpaper catalogs as a horizontal title bar above a ViewPager2 of list pages, with
 * both fed from a fragment-scoped view model. onCreateView binds at once if the view model already
 * holds catalogs, otherwise asks it to load them; bindPager then runs whenever catalogsReady turns
 * true. Title clicks move the pager, and page changes record the current catalog id and highlight
 * the matching title. A catalog id requested before binding waits in pendingCatalogId until the
 * pager is bound. Favorite events from EventBus are handed to the view model under the live
 * collection type.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager2.widget.ViewPager2
import com.prirovio.fundesktopcomponent.base.BaseFragment
import com.prirovio.fundesktopcomponent.databinding.FragmentWallpaperCatalogBinding
import com.prirovio.fundesktopcomponent.util.CenterLayoutManager
import com.prirovio.fundesktopcomponent.util.Constant
import com.prirovio.fundesktopcomponent.util.EventBusCollectNotifyEvent
import com.prirovio.fundesktopcomponent.wallpaper.adapter.TitleAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/** 动态壁纸：栏目顶栏 + ViewPager。 */
class LiveWallpapersFragment : BaseFragment() {
    private lateinit var binding: FragmentWallpaperCatalogBinding

    /**
     * Scoped to this fragment rather than its view, so catalogs survive view recreation and the
     * next onCreateView can bind without reloading.
     */
    private val store: WallpaperCatalogStoreViewModel by viewModels()
    private var titleAdapter: TitleAdapter? = null
    /**
     * Reset in onCreateView and onDestroyView, so each new view gets its own pager adapter and
     * page callback.
     */
    private var pagerBound = false
    /**
     * When true, resolveInitialCatalogIndex returns -1, so the restored pager page is kept instead
     * of jumping to the default catalog.
     */
    private var restoredFromState = false
    private var pendingCatalogId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store.staticList = false
        restoredFromState = savedInstanceState != null
        // Registered here and unregistered in onDestroy, so favorite events still reach the view
        // model while no view exists.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = FragmentWallpaperCatalogBinding.inflate(inflater, container, false)
        pagerBound = false

        binding.viewPager.offscreenPageLimit = 1
        binding.viewPager.isUserInputEnabled = true

        binding.errorResultRefreshTv.setOnClickListener {
            store.loadCatalogs(CATALOG_STYLE_CODE)
        }

        store.catalogsReady.observe(viewLifecycleOwner) { ready ->
            if (ready == true) {
                bindPager()
            }
        }

        // The error layout appears only when loading failed and nothing is cached, so catalogs
        // already shown stay visible after a failed refresh.
        store.catalogLoadFailed.observe(viewLifecycleOwner) { failed ->
            binding.errorLayout.visibility = if (failed == true && store.catalogs.isEmpty()) View.VISIBLE else View.GONE
        }

        if (store.catalogs.isNotEmpty()) {
            bindPager()
        } else {
            store.loadCatalogs(CATALOG_STYLE_CODE)
        }

        return binding.root
    }

    override fun onDestroyView() {
        // The callback touches binding, which is replaced on the next onCreateView, so it must not
        // stay attached to the old pager.
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        titleAdapter = null
        pagerBound = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /** 按 id 切换栏目；页面尚未绑定时先记下，绑定后再切换 */
    fun selectCatalogById(clickId: String) {
        // Before the pager is bound, the id is stored and resolved later by bindPager.
        if (pagerBound && store.catalogs.isNotEmpty()) {
            moveToCatalog(clickId, smooth = false)
        } else {
            pendingCatalogId = clickId
        }
    }

    private fun bindPager() {
        if (store.catalogs.isEmpty()) {
            return
        }
        binding.errorLayout.visibility = View.GONE
        bindTitleBar()
        if (!pagerBound) {
            // Unregistering first keeps the same callback from being registered twice on this
            // pager.
            binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
            binding.viewPager.adapter = WallpaperCatalogPagerAdapter(this, store.catalogs, WallpaperListPageFragment.COLLECT_LIVE)
            binding.viewPager.registerOnPageChangeCallback(pageChangeCallback)
            pagerBound = true

            // For example, with catalogs a, b, c and pending id c, the index is 2. A restored
            // state with no pending id gives -1.
            val initialIndex = resolveInitialCatalogIndex()
            if (initialIndex >= 0) {
                binding.viewPager.setCurrentItem(initialIndex, false)
                syncTitleSelection(initialIndex, scrollTitle = false)
            } else {
                // Posted so it reads the current item only after the pager has applied its
                // restored state.
                binding.viewPager.post {
                    syncTitleSelection(binding.viewPager.currentItem, scrollTitle = false)
                }
            }
        } else {
            // Already bound: the adapter is kept and only a pending id is applied. bindTitleBar
            // above still rebuilds the title adapter.
            pendingCatalogId?.let { moveToCatalog(it, smooth = false) }
        }
    }

    private fun bindTitleBar() {
        binding.rvTitle.layoutManager = CenterLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        titleAdapter = TitleAdapter(store.catalogs).also { adapter ->
            adapter.onItemClickChange = { position ->
                binding.rvTitle.smoothScrollToPosition(position)
                binding.viewPager.setCurrentItem(position, true)
            }
        }
        binding.rvTitle.adapter = titleAdapter

        val current = binding.viewPager.currentItem
        if (current in store.catalogs.indices) {
            syncTitleSelection(current, scrollTitle = false)
        }
    }

    private fun resolveInitialCatalogIndex(): Int {
        pendingCatalogId?.let { pendingId ->
            pendingCatalogId = null
            // The pending id takes priority even after restore. An unknown id falls back to the
            // first catalog.
            return indexOfCatalog(pendingId).coerceAtLeast(0)
        }
        if (restoredFromState) {
            return -1
        }

        var index = 0
        // The configured default catalog applies only when this screen is the configured first
        // page. An unmatched id leaves index 0.
        if (Constant.defaultFirstVisitPage == "starryWallpaper_liveWallpaper") {
            val defaultCatalogId = Constant.defaultFirstVisitPageCategoryCode
            if (!defaultCatalogId.isNullOrEmpty()) {
                val matched = indexOfCatalog(defaultCatalogId)
                if (matched >= 0) {
                    index = matched
                }
            }
        }
        return index
    }

    private fun moveToCatalog(catalogId: String, smooth: Boolean) {
        val index = indexOfCatalog(catalogId)
        // An unknown id changes nothing and leaves pendingCatalogId set.
        if (index < 0) {
            return
        }
        binding.viewPager.setCurrentItem(index, smooth)
        syncTitleSelection(index, scrollTitle = true)
        pendingCatalogId = null
    }

    /**
     * Returns the first match, so duplicate ids always resolve to the earliest catalog, or -1 if
     * none matches.
     */
    private fun indexOfCatalog(catalogId: String): Int {
        var index = 0
        for (catalog in store.catalogs) {
            if (catalog.id == catalogId) {
                return index
            }
            index++
        }
        return -1
    }

    private fun syncTitleSelection(position: Int, scrollTitle: Boolean) {
        // Does nothing before bindTitleBar has created the adapter or after onDestroyView cleared
        // it.
        val adapter = titleAdapter ?: return
        if (position !in store.catalogs.indices) {
            return
        }
        // The title list is refreshed only when the selection actually changes.
        if (adapter.currentPosition != position) {
            adapter.currentPosition = position
            adapter.notifyDataSetChanged()
        }
        if (scrollTitle) {
            binding.rvTitle.smoothScrollToPosition(position)
        }
    }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            if (position in store.catalogs.indices) {
                // Keeps the view model's current catalog in step with the visible page.
                store.currentCatalogId = store.catalogs[position].id
            }
            syncTitleSelection(position, scrollTitle = true)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBusCollectNotifyEvent) {
        // Every event is tagged with the live collection type, whatever page sent it.
        store.applyFavorite(WallpaperListPageFragment.COLLECT_LIVE, event.type, event.position, event.collect, event.id)
    }

    companion object {
        private const val CATALOG_STYLE_CODE = "dynamic_wallpaper"
    }
}
