/*
 * Shows widget categories as a RecyclerView, with each category drawn as a titled nested grid and
 * up to two feed-ad rows mixed in: one after the middle category and one at the end. displayItems
 * holds the rendered order, slotAds holds the ad filled into each slot, and dismissedSlots
 * remembers slots the user closed. Binding and the async load callback both read all three.
 * Callers report data changes through onCategoriesChanged or onCategoriesReset, which rebuild the
 * rows and then request ads for open, empty slots. releaseAds destroys held ads and drops the
 * loader so that late results are discarded.
 */
package com.prirovio.fundesktopcomponent.deskComponent.adapter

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
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.prirovio.fundesktopcomponent.ad.csj.ComponentListAdStore
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdScreenSize
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdSdk
import com.prirovio.fundesktopcomponent.ad.csj.CsjExpressFeedLoader
import com.prirovio.fundesktopcomponent.databinding.ItemWidgetFeedAdBinding
import com.prirovio.fundesktopcomponent.databinding.ItemWidgetListBinding
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.deskComponent.configure.WidgetConfig
import com.prirovio.fundesktopcomponent.util.Constant
import com.prirovio.fundesktopcomponent.util.L
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleItem
import kotlinx.coroutines.launch

/**
 * 桌面组件列表
 * @param context Activity
 * @param categories 分类标题列表
 */
class WidgetListRvAdapter(
    private val context: Context,
    private val categories: List<TitleItem>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TAG = "WidgetFeed"
        /**
         * Category rows use this view type, and any position not found in displayItems also falls
         * back to it.
         */
        private const val VIEW_TYPE_CATEGORY = 0
        private const val VIEW_TYPE_AD = 1
        /**
         * Column count of each nested category grid; spanSizeFor returns a share of these columns.
         */
        private const val SPAN_COUNT = 3

        /** 槽位 0 在中部，槽位 1 固定尾部 */
        private const val SLOT_MID = 0
        /**
         * Slot ids are keys into slotAds and dismissedSlots, not positions in displayItems.
         */
        private const val SLOT_END = 1

        /**
         * Sent with notifyItemChanged so that a newly filled ad rebinds only its own row.
         */
        private const val PAYLOAD_AD = "payload_ad"

        /**
         * A widget whose style is "2x4" takes 2 of the 3 columns; a null item, an unmapped style
         * code or any other style takes 1.
         */
        fun spanSizeFor(item: WidgetsBean?): Int {
            if (item == null) return 1
            val style = WidgetConfig.widgetStyleMap[item.componentStyleCode] ?: "2x2"
            return if (style == "2x4") 2 else 1
        }
    }

    /**
     * Category stores an index into categories, and Ad stores a slot id; the ad object itself is
     * looked up in slotAds at bind time.
     */
    private sealed class DisplayItem {
        data class Category(val index: Int) : DisplayItem()
        data class Ad(val slotIndex: Int) : DisplayItem()
    }

    /** 渲染列表：分类按需要间插入广告位占位 */
    private val displayItems = ArrayList<DisplayItem>()

    /** 当前填充成功的广告，key = slotIndex */
    private val slotAds = linkedMapOf<Int, TTNativeExpressAd>()

    /** 用户已关闭的槽位（不再重新填充） */
    private val dismissedSlots = hashSetOf<Int>()

    /**
     * Created lazily by ensureAdsLoaded; releaseAds sets it to null, which tells the load callback
     * to destroy incoming ads instead of storing them.
     */
    private var feedLoader: CsjExpressFeedLoader? = null
    /**
     * Keeps at most one load in flight; it is reset when the callback runs or when the coroutine
     * bails out early.
     */
    private var loadingAds = false

    init {
        // Rows must exist before the RecyclerView first asks for getItemCount.
        rebuildDisplayItems()
    }

    /** 全量重置分类及广告 */
    fun onCategoriesReset() {
        // Clearing the dismissals lets slots the user closed show ads again after a full reset.
        dismissedSlots.clear()
        CsjExpressFeedLoader.destroy(slotAds.values.toList())
        slotAds.clear()
        onCategoriesChanged()
    }

    /** 分类数据变化：清理失效槽位，已填充的广告保留 */
    fun onCategoriesChanged() {
        // Pruning must run before the rebuild, so the rebuild and ensureAdsLoaded see only the
        // slots that still exist.
        pruneStaleSlots()
        rebuildDisplayItems()
        notifyDataSetChanged()
        ensureAdsLoaded()
    }

    /**
     * displayItems is not rebuilt and nothing is notified, so existing Ad rows stay and bind as
     * collapsed empty rows until the next rebuild.
     */
    fun releaseAds() {
        CsjExpressFeedLoader.destroy(slotAds.values.toList())
        slotAds.clear()
        dismissedSlots.clear()
        feedLoader = null
        loadingAds = false
    }

    /** adapter position → 分类索引，非分类项返回 -1 */
    fun categoryIndexOf(adapterPosition: Int): Int {
        // Ad rows and out-of-range positions both fail the cast, giving -1.
        return (displayItems.getOrNull(adapterPosition) as? DisplayItem.Category)?.index ?: -1
    }

    /** 当前 position 往上最近的分类索引 */
    fun nearestCategoryIndex(adapterPosition: Int): Int {
        // Walks upward until it finds a category. For example, the mid ad row after category 1
        // yields 1. Negative positions, or no category found, yield 0.
        if (adapterPosition < 0) return 0
        for (i in adapterPosition downTo 0) {
            (displayItems.getOrNull(i) as? DisplayItem.Category)?.let { return it.index }
        }
        return 0
    }

    /** 某分类索引在渲染列表中的 position，找不到返回 -1 */
    fun adapterPositionOfCategory(categoryIndex: Int): Int {
        // Linear scan; the first matching Category row wins.
        displayItems.forEachIndexed { pos, item ->
            if (item is DisplayItem.Category && item.index == categoryIndex) return pos
        }
        return -1
    }

    /** 中部插槽位于分类中间 */
    private fun midIndex(): Int = categories.size / 2

    /**
     * Order matters: SLOT_MID comes before SLOT_END, and missing slots receive returned ads in
     * this order. With 1 category, midIndex is 0, so only [SLOT_END]; with 4 categories,
     * [SLOT_MID, SLOT_END]; with the ad switch at 0 or no categories, nothing.
     */
    private fun availableSlots(): List<Int> {
        if (Constant.adSwitchStatus == 0 || categories.isEmpty()) return emptyList()
        val slots = mutableListOf<Int>()
        if (midIndex() > 0) slots.add(SLOT_MID)
        slots.add(SLOT_END)
        return slots
    }

    /** 移除已不可用槽位的广告及关闭记录 */
    private fun pruneStaleSlots() {
        // For example, if categories shrink to one, SLOT_MID leaves the available set, so its
        // filled ad is destroyed and its dismissal forgotten.
        val available = availableSlots().toHashSet()
        slotAds.keys.filter { it !in available }.forEach { slot ->
            slotAds.remove(slot)?.let { runCatching { it.destroy() } }
        }
        dismissedSlots.removeAll { it !in available }
    }

    /** 按分类重建渲染列表，并在中部与尾部插入未关闭的广告位占位 */
    private fun rebuildDisplayItems() {
        // The conditions mirror availableSlots. With 4 categories, mid is 2, giving Cat0, Cat1,
        // Ad(0), Cat2, Cat3, Ad(1). A dismissed slot gets no row.
        displayItems.clear()
        val mid = midIndex()
        categories.indices.forEach { idx ->
            displayItems.add(DisplayItem.Category(idx))
            if (Constant.adSwitchStatus != 0 && mid > 0 && idx == mid - 1
                && SLOT_MID !in dismissedSlots) {
                displayItems.add(DisplayItem.Ad(SLOT_MID))
            }
        }
        if (Constant.adSwitchStatus != 0 && categories.isNotEmpty()
            && SLOT_END !in dismissedSlots) {
            displayItems.add(DisplayItem.Ad(SLOT_END))
        }
    }

    /**
     * Open slots with no ad yet, in availableSlots order.
     */
    private fun missingOpenSlots(): List<Int> =
        availableSlots().filter { it !in dismissedSlots && !slotAds.containsKey(it) }

    private fun ensureAdsLoaded() {
        val missing = missingOpenSlots()
        L.e(
            TAG,
            "ensureAdsLoaded missing=$missing loading=$loadingAds sdkReady=${CsjAdSdk.isReady()} " +
                "categories=${categories.size} filled=${slotAds.size} dismissed=${dismissedSlots.size}"
        )
        // Also stops a second load while one is still running; that running load's callback calls
        // this again.
        if (missing.isEmpty() || loadingAds) return
        (context as? LifecycleOwner)?.let { lifecycleOwner ->
            val activity = context as? Activity ?: return
            val scope = lifecycleOwner.lifecycleScope
            if (feedLoader == null) feedLoader = CsjExpressFeedLoader(activity)
            loadingAds = true
            // The size is worked out before launching, from the context's display metrics.
            val (widthDp, heightDp) = resolveAdSizeDp()
            scope.launch {
                val response = ComponentListAdStore.fetchPlacement()
                val codeId = ComponentListAdStore.codeIdOf(response)
                // Resetting loadingAds here lets a later call retry; a finishing Activity or a
                // released loader also skips the load.
                if (response == null || codeId.isNullOrBlank()
                    || activity.isFinishing || feedLoader == null) {
                    loadingAds = false
                    L.e(TAG, "getAdInfo 未就绪，跳过 loadNativeExpressAd")
                    return@launch
                }
                // Requests one ad per missing slot. The close callback routes to dismissAd, which
                // removes the row.
                feedLoader?.load(
                    codeId,
                    widthDp,
                    heightDp,
                    missing.size,
                    { ads ->
                        loadingAds = false
                        // Ads that arrive after `releaseAds` are destroyed rather than stored.
                        if (feedLoader == null) {
                            CsjExpressFeedLoader.destroy(ads)
                            return@load
                        }
                        L.e(TAG, "onResult size=${ads.size} missing=$missing")
                        // An empty result only clears loadingAds and schedules no retry.
                        if (ads.isNotEmpty()) {
                            val readySlots = mutableListOf<Int>()
                            var adIndex = 0
                            // Ads are matched to the slot list captured at launch. For example,
                            // with missing [0, 1] and one ad returned, slot 0 is filled and slot 1
                            // stays empty.
                            for (slot in missing) {
                                if (adIndex >= ads.size) break
                                // 异步期间若用户已关闭该槽位，直接释放新返回的广告
                                if (slot in dismissedSlots) {
                                    runCatching { ads[adIndex].destroy() }
                                    adIndex++
                                    continue
                                }
                                slotAds[slot] = ads[adIndex]
                                readySlots.add(slot)
                                adIndex++
                            }
                            // Ads left over, beyond the captured slots, are destroyed rather than
                            // kept.
                            for (extra in adIndex until ads.size) {
                                runCatching { ads[extra].destroy() }
                            }
                            L.e(TAG, "填充槽位 readySlots=$readySlots")
                            // Each filled slot with a row gets a payload rebind, so only that AdVH
                            // updates.
                            readySlots.forEach { notifyAdSlotChanged(it) }
                            // Requests ads again for slots that are still empty, such as slot 1 in
                            // the example above.
                            ensureAdsLoaded()
                        }
                    },
                    { ad -> dismissAd(ad) },
                    response.placementAdId
                )
            }
        }
    }

    private fun notifyAdSlotChanged(slotIndex: Int) {
        val displayPos = displayItems.indexOfFirst {
            it is DisplayItem.Ad && it.slotIndex == slotIndex
        }
        // A slot with no row (dismissed, or ads switched off) is silently skipped.
        if (displayPos >= 0) {
            notifyItemChanged(displayPos, PAYLOAD_AD)
        }
    }

    private fun dismissAd(ad: TTNativeExpressAd) {
        // Matched by identity; an ad no longer in slotAds, for example after releaseAds, is
        // ignored.
        val slot = slotAds.entries.find { it.value === ad }?.key ?: return
        L.e(TAG, "用户关闭广告 slot=$slot")
        // Marking the slot before removing it keeps later rebuilds from adding the row back, and
        // makes an in-flight load destroy any ad that arrives for it.
        dismissedSlots.add(slot)
        slotAds.remove(slot)
        runCatching { ad.destroy() }
        val displayPos = displayItems.indexOfFirst {
            it is DisplayItem.Ad && it.slotIndex == slot
        }
        if (displayPos >= 0) {
            // The row is removed directly instead of rebuilt, so only that item animates out and
            // the other positions shift by one.
            displayItems.removeAt(displayPos)
            notifyItemRemoved(displayPos)
        }
    }

    private fun resolveAdSizeDp(): Pair<Float, Float> {
        val density = context.resources.displayMetrics.density
        // Both margins are given in pixels from the dp values. At density 3, 32dp becomes 96px and
        // 200dp becomes 600px; the result comes back in dp.
        val info = CsjAdScreenSize.feedExpressSize(context, 32f * density, density * 200f)
        return info.widthDp to info.heightDp
    }

    override fun getItemViewType(position: Int): Int =
        if (displayItems.getOrNull(position) is DisplayItem.Ad) VIEW_TYPE_AD else VIEW_TYPE_CATEGORY

    /**
     * Each bind creates a new GridLayoutManager and a new WidgetRvAdapter for the category's
     * children.
     */
    inner class CategoryVH(val binding: ItemWidgetListBinding): RecyclerView.ViewHolder(binding.root){
        fun bind(categoryIndex: Int) {
            val cat = categories.getOrNull(categoryIndex) ?: return
            binding.titleTv.text = cat.name
            val children = cat.childrenList
            // Clears any adapter left over from a previous category on a reused holder.
            if (children.isNullOrEmpty()){
                binding.recyclerView.adapter = null
                return
            }
            val gridLayoutManager = GridLayoutManager(context, SPAN_COUNT)
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int = spanSizeFor(children.getOrNull(position))
            }
            binding.recyclerView.layoutManager = gridLayoutManager
            // 设置适配器
            val adapter = WidgetRvAdapter(context, children)
            adapter.titleName = cat.name
            binding.recyclerView.adapter = adapter
        }
    }

    inner class AdVH(private val binding: ItemWidgetFeedAdBinding):
        RecyclerView.ViewHolder(binding.root) {
        fun bind(slotIndex: Int) {
            // Clearing first stops a reused holder from still showing an earlier slot's ad.
            binding.adContainer.removeAllViews()
            val ad = slotAds[slotIndex]
            val adView = ad?.expressAdView
            if (adView != null) {
                // Restores wrapping height after an earlier bind collapsed this row to 0.
                binding.root.layoutParams?.let { lp ->
                    if (lp.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                        binding.root.layoutParams = lp
                    }
                }
                binding.adContainer.visibility = View.VISIBLE
                (adView.parent as? ViewGroup)?.removeView(adView)
                binding.adContainer.addView(
                    adView,
                    FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                    )
                )
            } else {
                // Logs only when an ad object exists but has no view; a slot not yet filled is the
                // normal case.
                if (slotAds.containsKey(slotIndex)) {
                    L.e(TAG, "bind slot=$slotIndex 有广告对象但 expressAdView 为空")
                }
                binding.adContainer.visibility = View.GONE
                // An empty slot is collapsed to zero height, so the row takes no space while it
                // waits for a fill.
                binding.root.layoutParams?.let { lp ->
                    if (lp.height != 0) {
                        lp.height = 0
                        binding.root.layoutParams = lp
                    }
                }
            }
        }

        fun clearContainer() {
            // Called on recycle to free the ad view so another holder can attach it.
            binding.adContainer.removeAllViews()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_AD) {
            AdVH(
                ItemWidgetFeedAdBinding.inflate(
                    LayoutInflater.from(parent.context), parent, false
                )
            )
        } else {
            CategoryVH(ItemWidgetListBinding.inflate(LayoutInflater.from(parent.context), parent, false))
        }
    }

    override fun getItemCount(): Int = displayItems.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder cast holds because getItemViewType reads the same displayItems entry.
        when (val item = displayItems[position]) {
            is DisplayItem.Category -> (holder as CategoryVH).bind(item.index)
            is DisplayItem.Ad -> (holder as AdVH).bind(item.slotIndex)
        }
    }

    /** 广告填充时仅重新绑定对应广告条目 */
    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // With a PAYLOAD_AD payload only an Ad row at a valid position is rebound; any other
        // combination falls back to a full bind.
        if (payloads.contains(PAYLOAD_AD)) {
            val ad = displayItems.getOrNull(position) as? DisplayItem.Ad
            if (ad != null && holder is AdVH) {
                holder.bind(ad.slotIndex)
                return
            }
        }
        onBindViewHolder(holder, position)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        (holder as? AdVH)?.clearContainer()
    }

}
