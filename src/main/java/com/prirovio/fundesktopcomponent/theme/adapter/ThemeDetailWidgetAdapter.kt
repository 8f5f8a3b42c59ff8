/*
 * Lists theme widget previews in a RecyclerView, sizing each cover from dimension resources before
 * loading it with Glide. A wide item takes the 2x4 width and others the 2x2 width, while all share
 * the 2x2 height, so wide cards only grow horizontally. The name label's maximum width follows the
 * cover width.
 */
package com.prirovio.fundesktopcomponent.theme.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemThemeDetailWidgetBinding
import com.prirovio.fundesktopcomponent.theme.bean.ThemeWidgetUi

class ThemeDetailWidgetAdapter(private val dataList: List<ThemeWidgetUi>) : RecyclerView.Adapter<ThemeDetailWidgetAdapter.VH>() {
    class VH(val binding: ItemThemeDetailWidgetBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemThemeDetailWidgetBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = dataList[position]
        val res = holder.itemView.resources
        val w2 = res.getDimensionPixelSize(R.dimen.theme_detail_widget_2x2)
        val w4 = res.getDimensionPixelSize(R.dimen.theme_detail_widget_2x4)
        // Width depends on isWide, but height is always the 2x2 size: if 2x2 resolved to 150px and
        // 2x4 to 310px, a wide item would be 310x150 and a normal one 150x150.
        val finalW = if (item.isWide) w4 else w2
        val finalH = w2

        val layoutParams = holder.binding.ivCover.layoutParams
        layoutParams.width = finalW
        layoutParams.height = finalH
        // Assigning the params back requests a new layout with the new size; a recycled holder may
        // have shown an item of the other width.
        holder.binding.ivCover.layoutParams = layoutParams

        // Capping the label at the cover width stops a long name from making the item wider than
        // its card.
        holder.binding.tvName.maxWidth = finalW
        holder.binding.tvName.text = item.name

        if (item.coverUrl.isNotEmpty()) {
            Glide.with(holder.binding.ivCover)
                .load(item.coverUrl)
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_f3)
                .into(holder.binding.ivCover)
        } else {
            holder.binding.ivCover.setImageResource(R.color.gray_f3)
        }
    }

    override fun getItemCount(): Int = dataList.size
}
