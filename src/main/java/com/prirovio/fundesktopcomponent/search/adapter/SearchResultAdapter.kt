/*
 * Shows search results as one grid list that mixes section headers, feature rows, wallpaper tiles
 * and widget cards. The companion's fromState turns a tab key and the raw result lists into a flat
 * list of Item values. submit stores such a list in items, which every adapter callback and the
 * span-size lookup read by position. Each Item reports how many of the SPAN_COUNT grid columns it
 * fills, so the GridLayoutManager needs the lookup from createSpanSizeLookup for rows to lay out
 * as intended. Four holder classes bind the rows, load images through Glide and forward taps to
 * the callbacks given to the constructor.
 */
package com.prirovio.fundesktopcomponent.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.imageview.ShapeableImageView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemLiveWallpaperBinding
import com.prirovio.fundesktopcomponent.databinding.ItemSearchRowBinding
import com.prirovio.fundesktopcomponent.databinding.ItemSearchSectionBinding
import com.prirovio.fundesktopcomponent.databinding.ItemWidgetBinding
import com.prirovio.fundesktopcomponent.deskComponent.adapter.WidgetListRvAdapter
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.search.bean.AppSearchFeature
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean

/**
 * onMoreClick receives the tab key stored in a header's moreTab, which fromState sets to
 * "DYNAMIC", "STATIC" or "DESKTOP".
 */
class SearchResultAdapter(
    private val onFeatureClick: (AppSearchFeature) -> Unit,
    private val onWallpaperClick: (WallpaperBean) -> Unit,
    private val onWidgetClick: (WidgetsBean) -> Unit,
    private val onMoreClick: (tab: String) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Rows are data classes, so submit's prefix check compares them by content rather than by
     * identity.
     */
    sealed class Item {
        data class Header(val title: String, val moreTab: String? = null) : Item()
        data class Feature(val data: AppSearchFeature) : Item()
        data class Wallpaper(val data: WallpaperBean, val dynamic: Boolean) : Item()
        data class Widget(val data: WidgetsBean) : Item()

        /**
         * Headers and feature rows fill a whole 3-column row and each wallpaper takes one column,
         * so wallpapers sit three to a row. A widget's width comes from
         * WidgetListRvAdapter.spanSizeFor.
         */
        fun spanSize(): Int = when (this) {
            is Header, is Feature -> SPAN_COUNT
            is Widget -> WidgetListRvAdapter.spanSizeFor(data)
            is Wallpaper -> 1
        }
    }

    companion object {
        private const val TYPE_HEADER = 1
        private const val TYPE_FEATURE = 2
        private const val TYPE_WALLPAPER = 3
        /**
         * Both widget types inflate the same WidgetVH layout; getItemViewType picks between them
         * by span size, so cards of different widths are kept as separate view types.
         */
        private const val TYPE_WIDGET_2X2 = 4
        private const val TYPE_WIDGET_2X4 = 5

        const val SPAN_COUNT = 3
        /**
         * Used only when the parent RecyclerView has no measured width or the cover has no fixed
         * height.
         */
        private const val GRID_EDGE_DP = 12.5f
        private const val COVER_HEIGHT_DP = 110f

        /** 全部 Tab 每分区最多展示条数 */
        const val ALL_PREVIEW_COUNT = 9
        /**
         * Widgets get a smaller preview cap than the wallpaper sections (6 instead of 9).
         */
        const val ALL_WIDGET_PREVIEW_COUNT = 6

        /**
         * Sections are emitted in a fixed order: features, dynamic wallpapers, static wallpapers,
         * widgets. For "ALL" each non-empty section gets a header and a capped slice. For
         * "DYNAMIC", "STATIC" or "DESKTOP" only the matching full list is emitted, with no header.
         * Any other tab yields an empty list.
         */
        fun fromState(
            tab: String,
            features: List<AppSearchFeature>,
            dynamic: List<WallpaperBean>,
            staticWallpapers: List<WallpaperBean>,
            widgets: List<WidgetsBean>,
        ): List<Item> {
            val out = ArrayList<Item>()
            // Tab keys are matched exactly and are case-sensitive.
            val isAll = tab == "ALL"

            // Feature rows appear only under "ALL", never capped.
            if (isAll && features.isNotEmpty()) {
                out.add(Item.Header("相关功能"))
                features.forEach { out.add(Item.Feature(it)) }
            }

            val dynamicSlice = when {
                isAll -> dynamic.take(ALL_PREVIEW_COUNT)
                tab == "DYNAMIC" -> dynamic
                else -> emptyList()
            }
            if (dynamicSlice.isNotEmpty()) {
                if (isAll) {
                    out.add(
                        Item.Header(
                            "动态壁纸",
                            "DYNAMIC".takeIf {
                                // The "more" link is added only when the full list reaches the
                                // cap. For example, 12 dynamic wallpapers give a header with
                                // moreTab "DYNAMIC" followed by 9 tiles, while 5 give a header
                                // with a null moreTab and 5 tiles.
                                dynamic.size >= ALL_PREVIEW_COUNT
                            },
                        ),
                    )
                }
                dynamicSlice.forEach { out.add(Item.Wallpaper(it, dynamic = true)) }
            }

            val staticSlice = when {
                isAll -> staticWallpapers.take(ALL_PREVIEW_COUNT)
                tab == "STATIC" -> staticWallpapers
                else -> emptyList()
            }
            if (staticSlice.isNotEmpty()) {
                if (isAll) {
                    out.add(
                        Item.Header(
                            "静态壁纸",
                            "STATIC".takeIf {
                                staticWallpapers.size >= ALL_PREVIEW_COUNT
                            },
                        ),
                    )
                }
                staticSlice.forEach { out.add(Item.Wallpaper(it, dynamic = false)) }
            }

            val widgetSlice = when {
                isAll -> widgets.take(ALL_WIDGET_PREVIEW_COUNT)
                tab == "DESKTOP" -> widgets
                else -> emptyList()
            }
            if (widgetSlice.isNotEmpty()) {
                if (isAll) {
                    out.add(
                        Item.Header(
                            "组件",
                            "DESKTOP".takeIf {
                                // For example, 4 widgets under "ALL" give a header without a more
                                // link and all 4 cards.
                                widgets.size >= ALL_WIDGET_PREVIEW_COUNT
                            },
                        ),
                    )
                }
                widgetSlice.forEach { out.add(Item.Widget(it)) }
            }

            return out
        }
    }

    private val items = mutableListOf<Item>()
    private val placeholderColors = arrayOf(
        R.color.list_item_color_01,
        R.color.list_item_color_02,
        R.color.list_item_color_03,
        R.color.list_item_color_04,
        R.color.list_item_color_05,
        R.color.list_item_color_06,
    )

    init {
        // Stable ids rely on getItemId returning the same value for the same row across submits.
        setHasStableIds(true)
    }

    fun submit(list: List<Item>) {
        // The old contents are copied first because items is cleared below and is needed for the
        // prefix comparison.
        val oldList = ArrayList(items)
        // This detects a pure append. With 10 old rows and 19 new rows whose first 10 are equal to
        // the old ones, only notifyItemRangeInserted(10, 9) fires, and existing rows are not
        // rebound.
        if (oldList.isNotEmpty() && list.size > oldList.size &&
            list.take(oldList.size) == oldList
        ) {
            items.clear()
            items.addAll(list)
            notifyItemRangeInserted(oldList.size, list.size - oldList.size)
            return
        }
        // Any other change, including an empty old list, shrinking, or an edited prefix, triggers
        // a full refresh.
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * An index outside items gets span 1 instead of throwing.
     */
    fun createSpanSizeLookup(): GridLayoutManager.SpanSizeLookup =
        object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = items.getOrNull(position)?.spanSize() ?: 1
        }.apply {
            // Span sizes depend on the current items, so cached span indices would go stale once
            // submit replaces the list.
            isSpanIndexCacheEnabled = false
            isSpanGroupIndexCacheEnabled = false
        }

    /**
     * A widget whose span size is 2 maps to TYPE_WIDGET_2X4; every other span size maps to
     * TYPE_WIDGET_2X2.
     */
    override fun getItemViewType(position: Int): Int = when (val item = items[position]) {
        is Item.Header -> TYPE_HEADER
        is Item.Feature -> TYPE_FEATURE
        is Item.Wallpaper -> TYPE_WALLPAPER
        is Item.Widget -> if (item.spanSize() == 2) TYPE_WIDGET_2X4 else TYPE_WIDGET_2X2
    }

    /**
     * Ids hash a string key whose prefix letter keeps row kinds apart. Wallpaper keys include the
     * dynamic flag, so the same id in the dynamic and static sections yields different keys.
     * Widgets return their bean's own stableId directly.
     */
    override fun getItemId(position: Int): Long {
        val item = items[position]
        val key = when (item) {
            is Item.Header -> "h:${item.title}:${item.moreTab.orEmpty()}"
            is Item.Feature -> "f:${item.data.id.orEmpty()}:${item.data.jumpRoute.orEmpty()}"
            is Item.Wallpaper -> "p:${item.dynamic}:${item.data.id}"
            is Item.Widget -> return item.data.stableId()
        }
        return key.hashCode().toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderVH(ItemSearchSectionBinding.inflate(inflater, parent, false))
            TYPE_FEATURE -> FeatureVH(ItemSearchRowBinding.inflate(inflater, parent, false))
            TYPE_WALLPAPER -> WallpaperVH(ItemLiveWallpaperBinding.inflate(inflater, parent, false))
            else -> WidgetVH(ItemWidgetBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Forces each cell to fill the width of its span.
        val lp = holder.itemView.layoutParams as? RecyclerView.LayoutParams
        lp?.width = RecyclerView.LayoutParams.MATCH_PARENT

        when (val item = items[position]) {
            is Item.Header -> (holder as HeaderVH).bind(item, onMoreClick)
            is Item.Feature -> (holder as FeatureVH).bind(item.data, onFeatureClick)
            is Item.Wallpaper -> (holder as WallpaperVH).bind(
                item.data,
                position,
                placeholderColors,
                onWallpaperClick,
            )
            is Item.Widget -> (holder as WidgetVH).bind(
                item.data,
                position,
                placeholderColors,
                onWidgetClick,
            )
        }
    }

    /**
     * Clears pending Glide loads so a recycled view does not receive an image from its previous
     * row. Headers hold no image and need no cleanup.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when (holder) {
            is WallpaperVH -> Glide.with(holder.itemView).clear(holder.binding.imgView)
            is WidgetVH -> {
                Glide.with(holder.itemView).clear(holder.binding.coverIv)
                Glide.with(holder.itemView).clear(holder.binding.connerIv)
            }
            is FeatureVH -> Glide.with(holder.itemView).clear(holder.binding.ivIcon)
        }
    }

    override fun getItemCount(): Int = items.size

    class HeaderVH(val binding: ItemSearchSectionBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Item.Header, onMoreClick: (String) -> Unit) {
            binding.tvSection.text = item.title
            val tab = item.moreTab
            // A null or blank tab hides the link. The listener is also reset because holders are
            // reused across headers.
            if (tab.isNullOrBlank()) {
                binding.tvMore.visibility = View.GONE
                binding.tvMore.setOnClickListener(null)
            } else {
                binding.tvMore.visibility = View.VISIBLE
                binding.tvMore.setOnClickListener { onMoreClick(tab) }
            }
        }
    }

    class FeatureVH(val binding: ItemSearchRowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(bean: AppSearchFeature, onClick: (AppSearchFeature) -> Unit) {
            // Only the two listed routes get a bundled icon; any other route shows a plain color
            // resource.
            when (bean.jumpRoute) {
                "diyLunbo" -> binding.ivIcon.setImageResource(R.mipmap.ic_diy_lunbo)
                "diyGuangshan" -> binding.ivIcon.setImageResource(R.mipmap.ic_diy_guangshan)
                else -> binding.ivIcon.setImageResource(R.color.gray_f3)
            }
            binding.tvName.text = bean.featureName.orEmpty()
            binding.tvDesc.text = bean.description.orEmpty()
            binding.tvConfirm.setOnClickListener { onClick(bean) }
        }
    }

    class WallpaperVH(val binding: ItemLiveWallpaperBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            bean: WallpaperBean,
            position: Int,
            placeholderColors: Array<Int>,
            onClick: (WallpaperBean) -> Unit,
        ) {
            // The placeholder color cycles by position through the six colors, so position 7 uses
            // index 1.
            Glide.with(itemView)
                .load(bean.displayCoverUrl())
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.color.gray_c)
                .placeholder(placeholderColors[position % placeholderColors.size])
                .into(binding.imgView)

            // The badge is hidden only when userRange equals 2, including when it is null it stays
            // visible.
            binding.ivFree.visibility = if (bean.userRange == 2) View.GONE else View.VISIBLE

            val signageText = bean.signageText
            if (!signageText.isNullOrEmpty()) {
                binding.tvTag.visibility = View.VISIBLE
                binding.tvTag.text = signageText
            } else {
                binding.tvTag.visibility = View.GONE
            }

            binding.imgView.setOnClickListener { onClick(bean) }
        }
    }

    class WidgetVH(val binding: ItemWidgetBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            item: WidgetsBean,
            position: Int,
            placeholderColors: Array<Int>,
            onClick: (WidgetsBean) -> Unit,
        ) {
            // Falls back to "组件" when the name is null or empty.
            binding.nameTv.text = item.name.orEmpty().ifEmpty { "组件" }
            loadCover(item, position, placeholderColors)

            val cornerUrl = item.cornerUrl
            // When there is no corner URL, the image is cleared as well as hidden, so a reused
            // holder does not keep the previous card's corner image.
            if (!cornerUrl.isNullOrEmpty()) {
                binding.connerIv.visibility = View.VISIBLE
                Glide.with(itemView).load(cornerUrl).into(binding.connerIv)
            } else {
                binding.connerIv.visibility = View.GONE
                Glide.with(itemView).clear(binding.connerIv)
            }

            binding.root.setOnClickListener { onClick(item) }
        }

        private fun loadCover(
            item: WidgetsBean,
            position: Int,
            placeholderColors: Array<Int>,
        ) {
            val cover = binding.coverIv
            // Cancels any earlier request on this reused view before a new one starts.
            Glide.with(cover).clear(cover)

            val spanWidth = WidgetListRvAdapter.spanSizeFor(item)
            val density = cover.resources.displayMetrics.density
            // A fixed positive height in the layout wins; otherwise 110dp is used, e.g. 330px at
            // density 3.
            val coverHeight = cover.layoutParams.height.takeIf { it > 0 }
                ?: (COVER_HEIGHT_DP * density).toInt()

            // The parent is null until the holder is attached, so the width may be unknown on
            // first bind.
            val rv = itemView.parent as? RecyclerView
            // Target width is the inner list width divided by SPAN_COUNT, times the widget's span.
            // For example, a 1080px list with no padding and span 2 gives 1080/3*2 = 720. In the
            // fallback at density 3, 1080 - 37*2 = 1006, then 1006/3*2 = 670 with integer
            // division.
            val tryBind = {
                // Fall back to the screen width when the list has not been measured yet
                val width = rv?.takeIf { it.width > 0 }?.let { it.width - it.paddingLeft - it.paddingRight }
                    ?: cover.resources.displayMetrics.widthPixels - (GRID_EDGE_DP * density).toInt() * 2
                val targetW = width / SPAN_COUNT * spanWidth
                if (targetW > 0) {
                    loadCoverBind(cover, item, coverHeight, placeholderColors, position, targetW)
                }
            }
            tryBind()
            // If no measured parent was available, the load is retried after layout, once the view
            // is attached and the list has a width.
            if (rv == null || rv.width <= 0) {
                // The parent is read again inside the posted block; if it is still not a measured
                // RecyclerView, the computed width is not positive and nothing more is loaded.
                cover.post { itemView.parent?.let { p -> if (p is RecyclerView) {
                    val w = p.width - p.paddingLeft - p.paddingRight
                    val tw = w / SPAN_COUNT * spanWidth
                    if (tw > 0) loadCoverBind(cover, item, coverHeight, placeholderColors, position, tw)
                } } }
            }
        }

        companion object {
            private fun loadCoverBind(
                cover: ShapeableImageView,
                item: WidgetsBean,
                coverHeight: Int,
                placeholderColors: Array<Int>,
                position: Int,
                targetWidth: Int,
            ) {
                if (targetWidth <= 0) return
                // override makes Glide decode at the cell's pixel size, and coerceAtLeast keeps
                // the height at 1 or more. DATA caches only the fetched source data on disk, not
                // the resized result.
                Glide.with(cover)
                    .load(item.displayCoverUrl())
                    .override(targetWidth, coverHeight.coerceAtLeast(1))
                    .centerCrop()
                    .placeholder(placeholderColors[position % placeholderColors.size])
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .dontAnimate()
                    .into(cover)
            }
        }
    }
}
