/*
 * Shows a fixed list of ThemeIconUi entries in a RecyclerView, each row pairing a name label with
 * an icon loaded by Glide. The list is handed in at construction and is not changed here, so
 * getItemCount and onBindViewHolder always read the same indices. Rows with an empty icon URL get
 * a flat gray fill instead of a request.
 */
package com.prirovio.fundesktopcomponent.theme.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemThemeDetailIconBinding
import com.prirovio.fundesktopcomponent.theme.bean.ThemeIconUi

class ThemeDetailIconAdapter(private val dataList: List<ThemeIconUi>) : RecyclerView.Adapter<ThemeDetailIconAdapter.VH>() {
    class VH(val binding: ItemThemeDetailIconBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemThemeDetailIconBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = dataList[position]
        holder.binding.tvName.text = item.name
        if (item.iconUrl.isNotEmpty()) {
            Glide.with(holder.binding.ivIcon)
                .load(item.iconUrl)
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_f3)
                .into(holder.binding.ivIcon)
        } else {
            // Cancels any Glide load still pending from the item this recycled holder showed
            // before, so a late image cannot replace the gray fill set next.
            Glide.with(holder.binding.ivIcon).clear(holder.binding.ivIcon)
            holder.binding.ivIcon.setImageResource(R.color.gray_f3)
        }
    }

    override fun getItemCount(): Int = dataList.size
}
