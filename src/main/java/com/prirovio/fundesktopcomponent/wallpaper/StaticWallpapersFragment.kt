/*
 * Shows a horizontal title bar above a ViewPager2 of wallpaper catalog pages, and both are driven
 * by the catalog list held in a fragment-scoped view model. Catalogs are requested when that list
 * is empty or when the retry text is tapped. Once the view model reports them ready, bindPager
 * attaches the title and pager adapters and chooses the starting page. Page swipes and title taps
 * are kept in step through syncTitleSelection. A catalog requested before the pager is bound waits
 * in pendingCatalogId, and favorite events from the event bus are passed to the view model for the
 * static list.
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

class StaticWallpapersFragment : BaseFragment() {

    private lateinit var binding: FragmentWallpaperCatalogBinding
    private val store: WallpaperCatalogStoreViewModel by viewModels()

    private var titleAdapter: TitleAdapter? = null

    /**
     * Guards the pager adapter so it is set once per view; it is reset whenever the view is
     * created or destroyed, because a new binding brings a pager with no adapter.
     */
    private var pagerBound = false

    /**
     * Holds a catalog id from selectCatalogById that arrived before the pager was bound;
     * resolveInitialCatalogIndex or a successful moveToCatalog clears it.
     */
    private var pendingCatalogId: String? = null
    /**
     * When true and nothing is pending, the pager keeps whatever page it already shows instead of
     * jumping to a default.
     */
    private var restoredFromState = false

    companion object {
        private const val CATALOG_STYLE_CODE = "static_wallpaper"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store.staticList = true
        restoredFromState = savedInstanceState != null
        // Registration lasts from onCreate to onDestroy, so events are handled even while no view
        // exists; the handler touches only the view model.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentWallpaperCatalogBinding.inflate(inflater, container, false)
        pagerBound = false

        binding.viewPager.offscreenPageLimit = 1
        binding.viewPager.isUserInputEnabled = true

        binding.errorResultRefreshTv.setOnClickListener {
            store.loadCatalogs(CATALOG_STYLE_CODE)
        }

        // The check against true treats a null LiveData value as not ready.
        store.catalogsReady.observe(viewLifecycleOwner) { ready ->
            if (ready == true) {
                bindPager()
            }
        }

        store.catalogLoadFailed.observe(viewLifecycleOwner) { failed ->
            binding.errorLayout.visibility =
                if (failed == true && store.catalogs.isEmpty()) View.VISIBLE else View.GONE
        }

        // A view model that outlived an earlier view already has catalogs, so they are bound
        // without reloading.
        if (store.catalogs.isNotEmpty()) {
            bindPager()
        } else {
            store.loadCatalogs(CATALOG_STYLE_CODE)
        }

        return binding.root
    }

    override fun onDestroyView() {
        // The callback is a fragment field that outlives the view, so it must be removed from the
        // old pager.
        binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
        titleAdapter = null
        pagerBound = false
        super.onDestroyView()
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun selectCatalogById(clickId: String) {
        // Jumps without animation when ready; otherwise the id is kept until bindPager runs.
        if (pagerBound && store.catalogs.isNotEmpty()) {
            moveToCatalog(clickId, smooth = false)
        } else {
            pendingCatalogId = clickId
        }
    }

    private fun bindPager() {
        if (store.catalogs.isEmpty()) return
        binding.errorLayout.visibility = View.GONE
        // The title bar is rebuilt on every call, but the pager adapter is set only on the first
        // call for this view.
        bindTitleBar()

        if (!pagerBound) {
            // Removing first keeps the callback from being registered twice on the same pager.
            binding.viewPager.unregisterOnPageChangeCallback(pageChangeCallback)
            binding.viewPager.adapter = WallpaperCatalogPagerAdapter(this, store.catalogs, WallpaperListPageFragment.COLLECT_STATIC)
            binding.viewPager.registerOnPageChangeCallback(pageChangeCallback)
            pagerBound = true

            val initialIndex = resolveInitialCatalogIndex()
            if (initialIndex >= 0) {
                binding.viewPager.setCurrentItem(initialIndex, false)
                syncTitleSelection(initialIndex, scrollTitle = false)
            } else {
                // With -1 the current page is left alone; posting defers the title sync until
                // after this call returns, then reads the pager's current item.
                binding.viewPager.post {
                    syncTitleSelection(binding.viewPager.currentItem, scrollTitle = false)
                }
            }
        } else {
            pendingCatalogId?.let { moveToCatalog(it, false) }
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

        // A rebuilt title bar takes its selection from the pager's current page.
        val currentIndex = binding.viewPager.currentItem
        if (currentIndex in store.catalogs.indices) {
            syncTitleSelection(currentIndex, scrollTitle = false)
        }
    }

    // Returns -1 when the page restored from saved state should be kept.
    private fun resolveInitialCatalogIndex(): Int {
        pendingCatalogId?.let { id ->
            pendingCatalogId = null
            // An unknown pending id gives -1 from indexOfCatalog, which coerceAtLeast turns into
            // page 0.
            return indexOfCatalog(id).coerceAtLeast(0)
        }
        if (restoredFromState) return -1
        // The configured category is used only when the default first page equals that string and
        // the code is non-empty; otherwise the first catalog, index 0, is shown.
        val defaultId = Constant.defaultFirstVisitPageCategoryCode.takeIf {
            Constant.defaultFirstVisitPage == "starryWallpaper_staticWallpaper" && !it.isNullOrEmpty()
        }
        return defaultId?.let { indexOfCatalog(it).coerceAtLeast(0) } ?: 0
    }

    private fun moveToCatalog(catalogId: String, smooth: Boolean) {
        val index = indexOfCatalog(catalogId)
        // An unknown id leaves pendingCatalogId set, so a later bindPager call can try it again.
        if (index < 0) return
        binding.viewPager.setCurrentItem(index, smooth)
        syncTitleSelection(index, scrollTitle = true)
        pendingCatalogId = null
    }

    private fun indexOfCatalog(catalogId: String): Int {
        // Returns the index of the first catalog with a matching id, or -1 when none matches or
        // the list is empty.
        store.catalogs.forEachIndexed { index, catalog ->
            if (catalog.id == catalogId) return index
        }
        return -1
    }

    private fun syncTitleSelection(index: Int, scrollTitle: Boolean) {
        val adapter = titleAdapter ?: return
        if (index !in store.catalogs.indices) return
        // The title adapter is refreshed only when the selection actually changes.
        if (adapter.currentPosition != index) {
            adapter.currentPosition = index
            adapter.notifyDataSetChanged()
        }
        if (scrollTitle) {
            binding.rvTitle.smoothScrollToPosition(index)
        }
    }

    private val pageChangeCallback = object : ViewPager2.OnPageChangeCallback() {
        override fun onPageSelected(position: Int) {
            if (position in store.catalogs.indices) {
                // Records the selected catalog's id in the view model before updating the title
                // bar.
                store.currentCatalogId = store.catalogs[position].id
            }
            syncTitleSelection(position, scrollTitle = true)
        }
    }

    /**
     * MAIN thread mode makes the handler run on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EventBusCollectNotifyEvent) {
        store.applyFavorite(WallpaperListPageFragment.COLLECT_STATIC, event.type, event.position, event.collect, event.id)
    }
}
