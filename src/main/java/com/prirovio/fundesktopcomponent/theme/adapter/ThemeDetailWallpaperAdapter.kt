/*
 * Shows a fixed list of ThemeWallpaperUi cover images in a RecyclerView, one Glide-loaded image
 * per row with no text. The constructor list is read by index in both getItemCount and
 * onBindViewHolder and is not modified here. An empty cover URL gives a gray fill instead of a
 * load.
 */
package com.prirovio.fundesktopcomponent.theme.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemThemeDetailWallpaperBinding
import com.prirovio.fundesktopcomponent.theme.bean.ThemeWallpaperUi

class ThemeDetailWallpaperAdapter(private val dataList: List<ThemeWallpaperUi>) : RecyclerView.Adapter<ThemeDetailWallpaperAdapter.VH>() {
    class VH(val binding: ItemThemeDetailWallpaperBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemThemeDetailWallpaperBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = dataList[position]
        if (item.coverUrl.isNotEmpty()) {
            Glide.with(holder.binding.ivCover)
                .load(item.coverUrl)
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_f3)
                .into(holder.binding.ivCover)
        } else {
            // Clears any earlier Glide request on this recycled view first, so an image from a
            // previous item cannot arrive after the gray fill.
            Glide.with(holder.binding.ivCover).clear(holder.binding.ivCover)
            holder.binding.ivCover.setImageResource(R.color.gray_f3)
        }
    }

    override fun getItemCount(): Int = dataList.size
}
