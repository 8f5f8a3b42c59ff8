/*
 * Shows a grid of wallpapers with a full-width native express feed ad inserted after every
 * AD_INTERVAL wallpapers. displayItems is a flat list built from wallpaperList, dismissedSlots and
 * the ad switch. slotAds holds the loaded ad for each slot index. After changing wallpaperList,
 * callers must call onWallpapersChanged or onWallpapersReset, which rebuild displayItems, refresh
 * the list and start a coroutine that requests ads for empty slots; the results fill slots and
 * trigger payload rebinds. releaseAds destroys every held ad and nulls the loader, so results that
 * arrive later are destroyed instead of shown.
 */
package com.prirovio.fundesktopcomponent.wallpaper.adapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdScreenSize
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdSdk
import com.prirovio.fundesktopcomponent.ad.csj.CsjExpressFeedLoader
import com.prirovio.fundesktopcomponent.ad.csj.WallpaperListAdStore
import com.prirovio.fundesktopcomponent.databinding.ItemLiveWallpaperBinding
import com.prirovio.fundesktopcomponent.databinding.ItemWallpaperFeedAdBinding
import com.prirovio.fundesktopcomponent.util.Constant
import com.prirovio.fundesktopcomponent.util.L
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import kotlinx.coroutines.launch

/**
 * The adapter reads the passed list directly, so the caller's changes only show after a rebuild.
 * Ads load only if context is both an Activity and a LifecycleOwner.
 */
class WallpaperAdapter(
    private val context: Context,
    private val wallpaperList: ArrayList<WallpaperBean>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        private const val VIEW_TYPE_WALLPAPER = 0
        private const val VIEW_TYPE_AD = 1
         /**
          * Slot count is list size divided by this, rounded down. With 65 wallpapers that gives
          * two slots, placed after data indexes 29 and 59; the last 5 items get no ad.
          */
         const val AD_INTERVAL = 30
        const val GRID_SPAN_COUNT = 3

        private const val PAYLOAD_AD = "payload_ad"
        private const val TAG = "WallpaperFeed"
    }

    /**
     * Placeholder tints cycle by data index, so index 7 uses the second color.
     */
    private val placeholderColors = arrayOf(
        R.color.list_item_color_01,
        R.color.list_item_color_02,
        R.color.list_item_color_03,
        R.color.list_item_color_04,
        R.color.list_item_color_05,
        R.color.list_item_color_06
    )

    /** 展示顺序：每 30 条壁纸后插入对应槽位的广告 */
    private val displayItems = ArrayList<DisplayItem>()

    /** 槽位索引 -> 穿山甲原生信息流 */
    private val slotAds = LinkedHashMap<Int, TTNativeExpressAd>()

    /** 用户关闭过广告的槽位 */
    private val dismissedSlots = HashSet<Int>()

    /**
     * A null loader marks the adapter as released, and the result callback checks it before
     * storing ads.
     */
    private var feedLoader: CsjExpressFeedLoader? = null
    /**
     * Set before the coroutine starts and cleared on every exit path, so only one load request
     * runs at a time.
     */
    private var loadingAds = false

    var onItemClickFunction: ((position: Int) -> Unit)? = null

    init {
        rebuildDisplayItems()
    }

    /**
     * Ad rows span the whole row; each wallpaper takes one cell.
     */
    fun createSpanSizeLookup(spanCount: Int = GRID_SPAN_COUNT): GridLayoutManager.SpanSizeLookup =
        object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int =
                if (getItemViewType(position) == VIEW_TYPE_AD) spanCount else 1
        }

    /** 壁纸列表被全量替换（如刷新），广告随列表重新排版 */
    fun onWallpapersReset() {
        // Clearing dismissed slots lets ads the user closed come back after a full refresh.
        dismissedSlots.clear()
        CsjExpressFeedLoader.destroy(slotAds.values.toList())
        slotAds.clear()
        onWallpapersChanged()
    }

    /**
     * Stale slots are pruned before the rebuild so displayItems never points at destroyed ads;
     * loading starts after the notify so the new slot count is already set.
     */
    fun onWallpapersChanged() {
        pruneStaleSlots()
        rebuildDisplayItems()
        notifyDataSetChanged()
        ensureAdsLoaded()
    }

    /**
     * displayItems is left unchanged, so remaining ad rows bind with no ad and collapse to zero
     * height.
     */
    fun releaseAds() {
        CsjExpressFeedLoader.destroy(slotAds.values.toList())
        slotAds.clear()
        dismissedSlots.clear()
        feedLoader = null
        loadingAds = false
    }

    /** 将 item 位置换算为 wallpaperList 下标，广告项返回 -1 */
    fun wallpaperIndexOf(adapterPosition: Int): Int =
        (displayItems.getOrNull(adapterPosition) as? DisplayItem.Wallpaper)?.dataIndex ?: -1

    /**
     * Integer division: 59 wallpapers give one slot, 60 give two.
     */
    private fun totalSlotCount(): Int = wallpaperList.size / AD_INTERVAL

    /**
     * When the list shrinks, for example from 60 to 45 items, maxSlotIndex becomes 1, so the ad in
     * slot 1 is destroyed and its dismissal is forgotten.
     */
    private fun pruneStaleSlots() {
        val maxSlotIndex = totalSlotCount()
        slotAds.keys.filter { it >= maxSlotIndex }.forEach { slot ->
            slotAds.remove(slot)?.let { ad -> runCatching { ad.destroy() } }
        }
        dismissedSlots.removeAll { it >= maxSlotIndex }
    }

    /**
     * Ad rows are added even before an ad is loaded; such rows bind with zero height until their
     * slot fills.
     */
    private fun rebuildDisplayItems() {
        displayItems.clear()
        val adEnabled = Constant.adSwitchStatus != 0
        wallpaperList.indices.forEach { index ->
            displayItems.add(DisplayItem.Wallpaper(index))
            if (adEnabled && (index + 1) % AD_INTERVAL == 0) {
                // For index 29: (29+1)/30-1 = slot 0; for index 59: slot 1.
                val slot = (index + 1) / AD_INTERVAL - 1
                if (slot !in dismissedSlots) {
                    displayItems.add(DisplayItem.Ad(slot))
                }
            }
        }
    }

    /**
     * A slot is missing when ads are on, the user has not closed it and no ad is stored for it.
     */
    private fun missingOpenSlots(): List<Int> {
        if (Constant.adSwitchStatus == 0) return emptyList()
        return (0 until totalSlotCount()).filter { slot ->
            slot !in dismissedSlots && slot !in slotAds.keys
        }
    }

    /**
     * Returns without loading when the context is not an Activity or not a LifecycleOwner. The
     * missing list is captured now, and returned ads are later matched to it by order.
     */
    private fun ensureAdsLoaded() {
        val missing = missingOpenSlots()
        L.e(TAG, "ensureAdsLoaded missing=$missing loading=$loadingAds sdkReady=${CsjAdSdk.isReady()} list=${wallpaperList.size} filled=${slotAds.size} dismissed=${dismissedSlots.size}")
        if (missing.isEmpty() || loadingAds) return
        val activity = context as? Activity ?: return
        val lifecycleOwner = context as? LifecycleOwner ?: return
        feedLoader = feedLoader ?: CsjExpressFeedLoader(activity)
        loadingAds = true
        // The size is computed on the calling thread before the coroutine starts.
        val (widthDp, heightDp) = resolveAdSizeDp()

        lifecycleOwner.lifecycleScope.launch {
            val placementResult = WallpaperListAdStore.fetchPlacement()
            val codeId = WallpaperListAdStore.codeIdOf(placementResult)

            // If the placement data, code id or activity is not usable, the flag is reset so a
            // later call can try again.
            if (placementResult == null || codeId.isNullOrBlank() || activity.isFinishing || feedLoader == null) {
                loadingAds = false
                L.e(TAG, "getAdInfo 未就绪，跳过 loadNativeExpressAd")
                return@launch
            }

            // Requests exactly as many ads as there are missing slots.
            feedLoader?.load(
                codeId,
                widthDp,
                heightDp,
                missing.size,
                { ads ->
                    loadingAds = false
                    // Ads that arrive after releaseAds are destroyed rather than stored.
                    if (feedLoader == null) {
                        CsjExpressFeedLoader.destroy(ads)
                        return@load
                    }
                    L.e(TAG, "onResult size=${ads.size} missing=$missing")
                    // An empty result stops here with the flag cleared; remaining slots wait for
                    // the next onWallpapersChanged.
                    if (ads.isEmpty()) return@load
                    val readySlots = mutableListOf<Int>()
                    ads.forEachIndexed { index, ad ->
                        val slot = missing.getOrNull(index) ?: return@forEachIndexed
                        // Covers a slot the user closed while the request was in flight.
                        if (slot in dismissedSlots) {
                            runCatching { ad.destroy() }
                            return@forEachIndexed
                        }
                        slotAds[slot] = ad
                        readySlots.add(slot)
                    }
                    // 超出缺失槽位数量的广告直接销毁
                    for (index in missing.size until ads.size) {
                        runCatching { ads[index].destroy() }
                    }
                    L.e(TAG, "填充槽位 readySlots=$readySlots")
                    // The payload rebinds only the ad cell instead of rebinding the whole row.
                    readySlots.forEach { notifyAdSlotChanged(it) }
                    // 仍有缺失槽位时继续拉取
                    ensureAdsLoaded()
                },
                { ad -> dismissAd(ad) },
                placementResult.placementAdId
            )
        }
    }

    /**
     * The position is looked up each time because removing dismissed ads shifts later rows.
     */
    private fun notifyAdSlotChanged(slotIndex: Int) {
        val position = displayItems.indexOfFirst { it is DisplayItem.Ad && it.slotIndex == slotIndex }
        if (position >= 0) notifyItemChanged(position, PAYLOAD_AD)
    }

    /**
     * Matches the ad by identity. Ads not held in slotAds are ignored.
     */
    private fun dismissAd(ad: TTNativeExpressAd) {
        val slotIndex =
            slotAds.entries.firstOrNull { it.value === ad }?.key ?: return
        L.e(TAG, "用户关闭广告 slot=$slotIndex")
        // Recording the slot keeps later rebuilds and load requests from bringing the ad back.
        dismissedSlots.add(slotIndex)
        slotAds.remove(slotIndex)
        runCatching { ad.destroy() }
        val position = displayItems.indexOfFirst { it is DisplayItem.Ad && it.slotIndex == slotIndex }
        if (position >= 0) {
            displayItems.removeAt(position)
            notifyItemRemoved(position)
        }
    }

    /** 按屏幕密度计算信息流模板尺寸 */
    private fun resolveAdSizeDp(): Pair<Float, Float> {
        val density = context.resources.displayMetrics.density
        val padding = 25f * density
        val maxWidth = 200f * density
        val adSize = CsjAdScreenSize.feedExpressSize(context, padding, maxWidth)
        return adSize.widthDp to adSize.heightDp
    }

    override fun getItemViewType(position: Int): Int =
        if (displayItems.getOrNull(position) is DisplayItem.Ad) VIEW_TYPE_AD else VIEW_TYPE_WALLPAPER

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_AD) {
            AdVH(ItemWallpaperFeedAdBinding.inflate(inflater, parent, false))
        } else {
            LiveWallpaperVH(ItemLiveWallpaperBinding.inflate(inflater, parent, false))
        }
    }

    override fun getItemCount(): Int = displayItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold because getItemViewType reads the same displayItems entry.
        when (val item = displayItems[position]) {
            is DisplayItem.Wallpaper -> (holder as LiveWallpaperVH).bind(item.dataIndex)
            is DisplayItem.Ad -> (holder as AdVH).bind(item.slotIndex)
        }
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // An ad payload only rebinds when the row is still an ad row; any other case falls back to
        // a full bind.
        if (payloads.contains(PAYLOAD_AD)) {
            val item = displayItems.getOrNull(position)
            if (item is DisplayItem.Ad && holder is AdVH) {
                holder.bind(item.slotIndex)
                return
            }
        }
        onBindViewHolder(holder, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        // Detaching the express view on recycle lets it be attached to another holder later.
        if (holder is AdVH) holder.clearContainer()
    }

    private sealed class DisplayItem {
        data class Wallpaper(val dataIndex: Int) : DisplayItem()
        data class Ad(val slotIndex: Int) : DisplayItem()
    }

    inner class AdVH(private val binding: ItemWallpaperFeedAdBinding) :
        RecyclerView.ViewHolder(binding.root) {

        fun bind(slotIndex: Int) {
            // Clearing first keeps a reused holder from showing the ad of another slot.
            binding.adContainer.removeAllViews()
            val ad = slotAds[slotIndex]
            val expressView = ad?.expressAdView
            val lp = binding.root.layoutParams

            if (expressView == null) {
                if (slotIndex in slotAds.keys) {
                    L.e(TAG, "bind slot=$slotIndex 有广告对象但 expressAdView 为空")
                }
                binding.adContainer.visibility = View.GONE
                // An empty ad row is collapsed to zero height rather than removed, so positions in
                // displayItems stay stable.
                if (lp != null && lp.height != 0) {
                    lp.height = 0
                    binding.root.layoutParams = lp
                }
                return
            }

            if (lp != null && lp.height != RecyclerView.LayoutParams.WRAP_CONTENT) {
                lp.height = RecyclerView.LayoutParams.WRAP_CONTENT
                binding.root.layoutParams = lp
            }

            binding.adContainer.visibility = View.VISIBLE
            (expressView.parent as? ViewGroup)?.removeView(expressView)
            binding.adContainer.addView(
                expressView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                )
            )
        }

        fun clearContainer() {
            binding.adContainer.removeAllViews()
        }
    }

    inner class LiveWallpaperVH(private val binding: ItemLiveWallpaperBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * The parameter is the data index into wallpaperList, not the adapter position; click
         * handlers receive that data index.
         */
        fun bind(position: Int) {
            val bean = wallpaperList.getOrNull(position) ?: return
            Glide.with(context)
                .load(bean.displayCoverUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .skipMemoryCache(false)
                .error(R.color.gray_c)
                .placeholder(placeholderColors[position % placeholderColors.size])
                .into(binding.imgView)

            // Wallpapers with userRange 2 hide the free badge; any other value shows it.
            binding.ivFree.visibility = if (bean.userRange == 2) View.GONE else View.VISIBLE

            binding.imgView.setOnClickListener { onItemClickFunction?.invoke(position) }

            if (bean.signageText.isNullOrEmpty()) {
                binding.tvTag.visibility = View.GONE
            } else {
                binding.tvTag.visibility = View.VISIBLE
                binding.tvTag.text = bean.signageText
            }
        }
    }
}
