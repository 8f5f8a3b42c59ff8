/*
 * Lists wallpapers, each with a cover, a name and a set button, and passes the tapped item's
 * WallpaperBean to onSetClick. The adapter keeps no selection state, so every bind simply redraws
 * the row from dataList.
 */
package com.prirovio.fundesktopcomponent.theme.apply.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemThemeApplyWallpaperBinding
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean

/**
 * 应用到桌面 - 壁纸列表 Adapter。
 *
 * - 使用 [ItemThemeApplyWallpaperBinding]
 * - 点击 [com.prirovio.fundesktopcomponent.databinding.ItemThemeApplyWallpaperBinding.btnSet] 时透出当前 [WallpaperBean]
 */
class ThemeApplyWallpaperAdapter(
    private val dataList: List<WallpaperBean>,
    private val onSetClick: (WallpaperBean) -> Unit = {},
) : RecyclerView.Adapter<ThemeApplyWallpaperAdapter.VH>() {

    class VH(val binding: ItemThemeApplyWallpaperBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemThemeApplyWallpaperBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return VH(binding)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val data = dataList[position]
        loadCover(holder, data)

        // A null or empty name falls back to a fixed label.
        val name = data.name?.takeIf { it.isNotEmpty() } ?: "壁纸"
        holder.binding.tvName.text = name

        // The lambda captures the bean that was bound here. A new listener is set on every bind,
        // so a recycled view always reports its current item.
        holder.binding.btnSet.setOnClickListener {
            onSetClick(data)
        }
    }

    private fun loadCover(holder: VH, data: WallpaperBean) {
        val targetUrl = data.displayCoverUrl()
        // Unlike the icon adapter, there is no url tag check here, so every bind starts a Glide
        // load. An empty url shows the gray fill instead.
        if (targetUrl.isNotEmpty()) {
            Glide.with(holder.binding.ivCover)
                .load(targetUrl)
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_f3)
                .into(holder.binding.ivCover)
        } else {
            holder.binding.ivCover.setImageResource(R.color.gray_f3)
        }
    }

    override fun getItemCount(): Int = dataList.size
}
