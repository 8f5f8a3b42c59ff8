/*
 * Shows wallpapers in a vertical ViewPager2 through WallpaperItemAdapter, which can put ad pages
 * between them, so page positions and wallpaper indexes differ and are translated by the adapter.
 * Each page change refreshes the collect button and may fetch the next page of the catalog.
 * Toggling collect asks the server first, then updates the local bean and posts an event carrying
 * the wallpaper index.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityWallpaperDetailBinding
import com.prirovio.fundesktopcomponent.util.EventBusCollectNotifyEvent
import com.prirovio.fundesktopcomponent.util.GlobalConstant
import com.prirovio.fundesktopcomponent.util.L
import com.prirovio.fundesktopcomponent.wallpaper.adapter.WallpaperItemAdapter
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * 壁纸详情：竖向翻页浏览传入的壁纸列表，从 currentPosition 开始。
 * 从分类列表进入（isHomePage）时，接近末尾且 pageNum < pages 则加载该分类的下一页。
 * 收藏状态变化通过 [EventBusCollectNotifyEvent] 通知列表页。
 */
class WallpaperDetailActivity : BaseActivity() {

    companion object {
        private const val TAG = "WallpaperDetail"
        /** 距末尾不足此页数时加载下一页 */
        private const val PRELOAD_DISTANCE = 3
    }

    private lateinit var binding: ActivityWallpaperDetailBinding
    private lateinit var adapter: WallpaperItemAdapter
    /** 本页自己的副本，收藏状态经事件同步到列表 */
    private val wallpapers = ArrayList<WallpaperBean>()
    private var isHomePage = false
    private var catalogId: String? = null
    private var pageData: WallpaperResult? = null
    /**
     * Keeps next-page requests from overlapping.
     */
    private var loadingPage = false
    /**
     * Keeps a second collect request from starting while one runs.
     */
    private var collecting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWallpaperDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        sink(binding.topBar)

        isHomePage = intent.getBooleanExtra("isHomePage", false)
        catalogId = intent.getStringExtra("id")
        pageData = intent.getParcelableExtra("currentPageData")
        intent.getParcelableArrayListExtra<WallpaperBean>("currentWallpaperList")
            ?.forEach { wallpapers.add(it.copy()) }
        // Clamps the start page, e.g. position 7 with 5 wallpapers becomes 4, and an empty list
        // gives 0.
        val start = intent.getIntExtra("currentPosition", 0).coerceIn(0, (wallpapers.size - 1).coerceAtLeast(0))

        adapter = WallpaperItemAdapter(this, lifecycleScope, wallpapers)
        binding.viewPager.orientation = ViewPager2.ORIENTATION_VERTICAL
        binding.viewPager.adapter = adapter
        // Jumps without animation; no ads exist yet, so the page position equals the wallpaper
        // index here.
        binding.viewPager.setCurrentItem(start, false)
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = onPageShown(position)
        })
        // Called directly so the first page gets the same handling as later page changes.
        onPageShown(start)
        binding.tvBack.setOnClickListener { finish() }
        binding.tvCollect.setOnClickListener { toggleCollect() }
    }

    private fun onPageShown(position: Int) {
        adapter.onPageSelected(position)
        updateCollectView()
        // Counts ad pages too; e.g. with 20 pages, positions 17–19 trigger a load.
        if (position >= adapter.itemCount - PRELOAD_DISTANCE) loadNextPage()
    }

    /**
     * -1 when the current page is an ad.
     */
    private fun currentIndex(): Int = adapter.dataIndexAt(binding.viewPager.currentItem)

    private fun updateCollectView() {
        val bean = wallpapers.getOrNull(currentIndex())
        // 广告页没有收藏按钮
        binding.tvCollect.visibility = if (bean == null) View.GONE else View.VISIBLE
        binding.tvCollect.isSelected = bean?.collect == true
        binding.tvCollect.text = if (bean?.collect == true) "已收藏" else "收藏"
    }

    private fun loadNextPage() {
        val id = catalogId ?: return
        val page = pageData ?: return
        // Only pages opened from a catalog list keep paging, and only while pages remain; e.g.
        // pageNum 2 of 2 stops.
        if (!isHomePage || loadingPage || page.pageNum >= page.pages) return
        loadingPage = true
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                HomePageDataSource.getWallpaperList(id, page.pageNum + 1, GlobalConstant.PAGE_SIZE)
            }
            loadingPage = false
            val next = result.result
            if (!result.success || next == null) {
                // 下次翻页接近末尾时重试
                L.e(TAG, "下一页加载失败: ${result.message}")
                return@launch
            }
            // pageData advances only on success, so a retry asks for the same page.
            pageData = next
            val records = next.records.orEmpty()
            // Beans are appended to the shared list first, because the adapter derives the new
            // indexes from the list size and the count.
            wallpapers.addAll(records)
            adapter.onWallpapersAppended(records.size)
        }
    }

    private fun toggleCollect() {
        // A wallpaper index, not a page position; on an ad page it is -1, getOrNull returns null
        // and nothing happens.
        val index = currentIndex()
        val bean = wallpapers.getOrNull(index) ?: return
        val id = bean.id ?: return
        if (collecting) return
        collecting = true
        val collect = !bean.collect
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { HomePageDataSource.collectWallpaper(id, collect) }
            collecting = false
            if (!result.success) {
                toast(if (collect) "收藏失败，请重试" else "取消收藏失败，请重试")
                return@launch
            }
            // The local bean changes only after the server confirms.
            bean.collect = collect
            updateCollectView()
            // Type 4 for resType 4 and 3 otherwise; the index is the wallpaper index, which the
            // list side tries before matching by id.
            EventBus.getDefault().post(EventBusCollectNotifyEvent(if (bean.resType == 4) 4 else 3, index, collect, id))
        }
    }

    override fun onDestroy() {
        // Ads are released before the activity is torn down.
        adapter.release()
        super.onDestroy()
    }
}
