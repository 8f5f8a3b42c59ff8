/*
 * Shows a row of tab titles with one selected at a time. getItemViewType marks the row at
 * currentPosition as selected, and bind styles it bold white on the selected background while the
 * others stay normal black. A click stores the clicked position, rebinds every row through
 * notifyDataSetChanged and then reports the new index through onItemClickChange.
 */
package com.prirovio.fundesktopcomponent.wallpaper.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemSmallTitleViewBinding
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleItem

class TitleAdapter(private val titleList: List<TitleItem>) : RecyclerView.Adapter<TitleAdapter.SmallTitleVH>() {
    /**
     * The two type values only separate selected rows from normal ones; onCreateViewHolder
     * inflates the same layout for both.
     */
    private val selectedType = 1
    val normalType = 2
    /**
     * Index of the selected title; it starts at 0, so the first title is selected until a click.
     */
    var currentPosition = 0
    var onItemClickChange: ((Int) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SmallTitleVH {
        val viewBinding = ItemSmallTitleViewBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SmallTitleVH(viewBinding)
    }

    override fun getItemCount(): Int {
        return titleList.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == currentPosition) selectedType else normalType
    }

    override fun onBindViewHolder(holder: SmallTitleVH, position: Int) {
        holder.bind(position, getItemViewType(position))
    }

    inner class SmallTitleVH(private val binding: ItemSmallTitleViewBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(position: Int, type: Int) {
            binding.tvTitle.text = titleList[position].name
            if (type == normalType) {
                binding.tvTitle.typeface = Typeface.DEFAULT
                binding.tvTitle.setTextColor(binding.root.context.getColor(R.color.main_black))
                binding.tvTitle.setBackgroundResource(R.drawable.shape_bg_tab_selected_no)
            } else {
                binding.tvTitle.typeface = Typeface.DEFAULT_BOLD
                binding.tvTitle.setTextColor(binding.root.context.getColor(R.color.white))
                binding.tvTitle.setBackgroundResource(R.drawable.shape_bg_tab_selected)
            }
            // Clicking row 2 while row 0 is selected sets currentPosition to 2 and rebinds all
            // rows, so row 0 turns normal and row 2 selected, and then 2 is reported.
            binding.llItem.setOnClickListener {
                currentPosition = position
                notifyDataSetChanged()
                onItemClickChange?.invoke(currentPosition)
            }
        }
    }

}
