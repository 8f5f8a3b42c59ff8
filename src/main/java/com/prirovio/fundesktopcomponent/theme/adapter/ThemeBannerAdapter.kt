/*
 * Supplies pages to the youth Banner carousel from a list of ThemeBannerUi items: the banner
 * library calls onCreateHolder to build each page view and onBindView to fill it with that item's
 * cover image. Every page is made to fill the banner container. A cover with an empty URL skips
 * Glide and shows the gray color resource directly.
 */
package com.prirovio.fundesktopcomponent.theme.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemThemeBannerBinding
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBannerUi
import com.youth.banner.adapter.BannerAdapter

class ThemeBannerAdapter(data: List<ThemeBannerUi>) : BannerAdapter<ThemeBannerUi, ThemeBannerAdapter.BannerVH>(data) {
    class BannerVH(val binding: ItemThemeBannerBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerVH {
        val binding = ItemThemeBannerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        /**
         * Replaces the inflated layout params with match-parent in both directions, so every page
         * fills the whole banner area.
         */
        binding.root.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return BannerVH(binding)
    }

    override fun onBindView(holder: BannerVH, data: ThemeBannerUi, position: Int, size: Int) {
        // Only a non-empty URL starts a Glide request, and the gray color is used both while it
        // loads and if it fails.
        if (data.coverUrl.isNotEmpty()) {
            Glide.with(holder.binding.ivCover)
                .load(data.coverUrl)
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_f3)
                .into(holder.binding.ivCover)
        } else {
            holder.binding.ivCover.setImageResource(R.color.gray_f3)
        }
    }
}
