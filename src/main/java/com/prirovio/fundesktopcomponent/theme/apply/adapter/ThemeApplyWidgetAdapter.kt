/*
 * Lists desktop widgets with a preview, a name, a size label and an install button, and passes the
 * tapped bean to onInstallClick. The componentStyleCode of each bean is looked up in
 * WidgetConfig.widgetStyleMap to choose between wide and small. That one result sets both the
 * preview height and the size label. isWideAt exposes the same result by position to other code.
 */
package com.prirovio.fundesktopcomponent.theme.apply.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemThemeApplyWidgetBinding
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.deskComponent.configure.WidgetConfig

/**
 * 应用到桌面 - 组件列表 Adapter。
 *
 * - 使用 [ItemThemeApplyWidgetBinding]（高度随尺寸切换 + 预览图 + 名称 + 尺寸 + 添加按钮）
 * - 点击 btnInstall 透出当前 [WidgetsBean]
 */
class ThemeApplyWidgetAdapter(
    private val dataList: List<WidgetsBean>,
    private val onInstallClick: (WidgetsBean) -> Unit = {},
) : RecyclerView.Adapter<ThemeApplyWidgetAdapter.VH>() {

    class VH(val binding: ItemThemeApplyWidgetBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemThemeApplyWidgetBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val data = dataList[position]
        // Computed once and reused for the height and the label, so the two always agree.
        val isWide = isWideWidget(data)
        val targetHeightRes = if (isWide) {
            R.dimen.theme_apply_widget_wide_height
        } else {
            R.dimen.theme_apply_widget_small_height
        }
        // Converts the dimen resource to whole pixels for the current screen density.
        val targetHeight = holder.itemView.resources.getDimensionPixelSize(targetHeightRes)
        val layoutParams = holder.binding.ivCover.layoutParams
        layoutParams.height = targetHeight
        // Setting layoutParams again makes the view request a new layout, so a recycled holder
        // resizes when its widget size differs from the last item.
        holder.binding.ivCover.layoutParams = layoutParams

        // An empty coverUrl shows the gray fill instead of calling Glide.
        if (data.coverUrl.isNotEmpty()) {
            Glide.with(holder.binding.ivCover)
                .load(data.coverUrl)
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_f3)
                .into(holder.binding.ivCover)
        } else {
            holder.binding.ivCover.setImageResource(R.color.gray_f3)
        }

        // An empty name falls back to a fixed label, and the size label follows isWide.
        holder.binding.tvName.text = data.name.ifEmpty { "组件" }
        holder.binding.tvSize.text = if (isWide) "大号组件" else "小号组件"

        // The listener captures the bean bound here and is replaced on each bind.
        holder.binding.btnInstall.setOnClickListener {
            onInstallClick(data)
        }
    }

    override fun getItemCount(): Int = dataList.size

    /** 当前组件是否走"大号(2x4)"卡片。预览高度由 componentStyleCode 决定。 */
    fun isWideAt(position: Int): Boolean {
        // A position outside dataList returns false instead of throwing.
        return dataList.getOrNull(position)?.let { isWideWidget(it) } ?: false
    }

    companion object {
        /**
         * 组件尺寸判定：componentStyleCode 映射为 "2x4" 时走大号。
         * 兜底：映射中没有该 styleCode 时按 "2x2" 小号处理
         */
        fun isWideWidget(data: WidgetsBean): Boolean {
            // A style code with no entry in the map counts as "2x2". Only an exact "2x4" value
            // makes the widget wide.
            val sizeKey = WidgetConfig.widgetStyleMap[data.componentStyleCode] ?: "2x2"
            return sizeKey == "2x4"
        }
    }
}
