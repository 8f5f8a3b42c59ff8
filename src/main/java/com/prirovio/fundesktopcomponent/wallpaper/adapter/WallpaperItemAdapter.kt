/*
 * Maps each page either to a wallpaper index or to a loaded draw ad, through an items list that
 * starts as one entry per wallpaper and grows as pages are appended and ads inserted. Selecting a
 * page moves the current index and requests at most one ad at a time for the next open slot in
 * range. tryInsertAfter and dismissAd place and remove ads, and release drops the loader so that
 * later insertions are rejected.
 */
package com.prirovio.fundesktopcomponent.wallpaper.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bytedance.sdk.openadsdk.TTDrawFeedAd
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdScreenSize
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdSdk
import com.prirovio.fundesktopcomponent.ad.csj.CsjDrawFeedLoader
import com.prirovio.fundesktopcomponent.databinding.ItemWallpaperDetailAdBinding
import com.prirovio.fundesktopcomponent.databinding.ItemWallpaperDetailBinding
import com.prirovio.fundesktopcomponent.util.Constant
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 壁纸详情页（竖向 ViewPager2）的适配器，负责插入 Draw 广告：
 * 每 [AD_INTERVAL] 张壁纸后一个广告槽（槽以其前一张壁纸的下标 afterDataIndex 表示），
 * 只为当前页之后 [AD_INTERVAL] 张以内的槽请求广告，一次一个。
 */
class WallpaperItemAdapter(
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val wallpapers: List<WallpaperBean>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val AD_INTERVAL = 5
        private const val TYPE_WALLPAPER = 0
        private const val TYPE_AD = 1
    }

    /**
     * Wallpaper entries hold an index into wallpapers rather than a bean, so the shared list stays
     * the only source of wallpaper data.
     */
    private sealed class Item {
        class Wallpaper(val dataIndex: Int) : Item()
        class Ad(val afterDataIndex: Int, val ad: TTDrawFeedAd) : Item()
    }

    /**
     * Page order as ViewPager2 shows it.
     */
    private val items = ArrayList<Item>()
    /**
     * Ad size from the screen's pixel size, computed once.
     */
    private val adSize = activity.resources.displayMetrics.let {
        CsjAdScreenSize.ofPx(activity, it.widthPixels, it.heightPixels)
    }
    /**
     * Wallpaper index of the current page, or of the preceding wallpaper when an ad page is shown.
     */
    private var currentDataIndex = 0

    /**
     * True while a request runs; no further request starts until it is cleared.
     */
    internal var loadingAds = false
    /** 不再请求的槽：无广告返回、插入失败或用户已关闭 */
    internal val skippedSlots: MutableCollection<Int?> = HashSet()
    /**
     * Null after release, which stops new requests and insertions.
     */
    internal var drawLoader: CsjDrawFeedLoader? = CsjDrawFeedLoader(activity)

    init {
        // At construction, page i shows wallpaper i.
        wallpapers.indices.forEach { items.add(Item.Wallpaper(it)) }
    }

    /** 壁纸列表末尾追加了 [count] 张（下一页） */
    fun onWallpapersAppended(count: Int) {
        val start = items.size
        // The list must already hold the new beans; e.g. size 25 with count 5 adds indexes 20–24.
        repeat(count) { items.add(Item.Wallpaper(wallpapers.size - count + it)) }
        notifyItemRangeInserted(start, count)
        // New wallpapers can bring a slot into range.
        ensureDrawAdsLoaded()
    }

    /** 页面位置对应的壁纸下标；广告页返回 -1 */
    fun dataIndexAt(position: Int): Int = (items.getOrNull(position) as? Item.Wallpaper)?.dataIndex ?: -1

    /**
     * Linear search; -1 when that wallpaper has no page.
     */
    fun positionOfData(dataIndex: Int): Int = items.indexOfFirst { it is Item.Wallpaper && it.dataIndex == dataIndex }

    /** 翻到 [position] 页：之后的槽进入请求范围 */
    fun onPageSelected(position: Int) {
        currentDataIndex = when (val item = items.getOrNull(position)) {
            is Item.Wallpaper -> item.dataIndex
            is Item.Ad -> item.afterDataIndex
            // An unknown position leaves everything unchanged.
            null -> return
        }
        ensureDrawAdsLoaded()
    }

    internal fun ensureDrawAdsLoaded() {
        // Stops when a request is running, the adapter is released, ads are switched off or the
        // SDK isn't ready.
        if (loadingAds || drawLoader == null || Constant.adSwitchStatus == 0 || !CsjAdSdk.isReady()) return
        val filled = items.mapNotNull { (it as? Item.Ad)?.afterDataIndex }
        // Slots sit after wallpaper indexes 4, 9, 14 and so on, scanned over the next AD_INTERVAL
        // wallpapers; e.g. current 6 checks 6–10 and picks 9 unless it already has an ad or was
        // skipped.
        val slot = (currentDataIndex until minOf(currentDataIndex + AD_INTERVAL, wallpapers.size))
            .firstOrNull { (it + 1) % AD_INTERVAL == 0 && it !in filled && it !in skippedSlots } ?: return
        loadingAds = true
        // One slot per call; the next is requested by a later call after loadingAds clears.
        scope.launch { loadDrawAds(activity, this@WallpaperItemAdapter, adSize, slot) }
    }

    internal fun tryInsertAfter(afterDataIndex: Int?, ad: TTDrawFeedAd): Boolean {
        // Rejects a missing slot, a released adapter or an ad without a view.
        if (afterDataIndex == null || drawLoader == null || ad.adView == null) return false
        // At most one ad per slot.
        if (items.any { it is Item.Ad && it.afterDataIndex == afterDataIndex }) return false
        val position = positionOfData(afterDataIndex)
        if (position < 0) return false
        // The ad goes right after its wallpaper's page, pushing later pages down by one.
        items.add(position + 1, Item.Ad(afterDataIndex, ad))
        notifyItemInserted(position + 1)
        return true
    }

    internal fun dismissAd(ad: TTDrawFeedAd) {
        val position = items.indexOfFirst { it is Item.Ad && it.ad === ad }
        if (position < 0) return
        // The slot is recorded as skipped so it isn't requested again.
        skippedSlots.add((items.removeAt(position) as Item.Ad).afterDataIndex)
        notifyItemRemoved(position)
        // Errors from destroy are swallowed.
        runCatching { ad.destroy() }
    }

    /** 页面销毁时释放全部广告，进行中的请求结果将被拒绝 */
    fun release() {
        drawLoader = null
        // Destroys only the ads still in the list; dismissed ones were destroyed when removed.
        CsjDrawFeedLoader.destroy(items.mapNotNull { (it as? Item.Ad)?.ad })
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = if (items[position] is Item.Ad) TYPE_AD else TYPE_WALLPAPER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_AD) {
            AdVH(ItemWallpaperDetailAdBinding.inflate(inflater, parent, false))
        } else {
            WallpaperVH(ItemWallpaperDetailBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is Item.Wallpaper -> (holder as WallpaperVH).bind(wallpapers[item.dataIndex])
            is Item.Ad -> (holder as AdVH).bind(item.ad)
        }
    }

    class WallpaperVH(private val binding: ItemWallpaperDetailBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(bean: WallpaperBean) {
            binding.tvName.text = bean.name.orEmpty()
            // The full cover is tried first; without it, the preview or an empty string is used,
            // which shows the error color.
            Glide.with(binding.ivCover)
                .load(bean.coverUrl ?: bean.displayCoverUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_c)
                .into(binding.ivCover)
        }
    }

    class AdVH(private val binding: ItemWallpaperDetailAdBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(ad: TTDrawFeedAd) {
            // Holders are reused, so any earlier ad is cleared first.
            binding.adContainer.removeAllViews()
            // An ad view can have only one parent, so it is detached from any previous container
            // before being added; with no view the container stays empty.
            val view = ad.adView ?: return
            (view.parent as? ViewGroup)?.removeView(view)
            binding.adContainer.addView(
                view,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            )
        }
    }
}
