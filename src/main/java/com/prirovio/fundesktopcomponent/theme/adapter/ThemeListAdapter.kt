/*
 * Backs a list of themes: it holds a mutable list of ThemeBean, replaced wholesale through
 * submitList, and ThemeVH binds each bean to a title, subtitle, free badge and cover image. Row
 * clicks are passed to the onItemClick callback, which callers set after construction. The
 * constructor's list is the same object submitList clears and refills, so the caller shares that
 * storage.
 */
package com.prirovio.fundesktopcomponent.theme.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemThemeBinding
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean

class ThemeListAdapter(
    private val dataList: MutableList<ThemeBean>
) : RecyclerView.Adapter<ThemeListAdapter.ThemeVH>() {

    /**
     * Read when a click happens, not at bind time, so setting it after rows are bound still works;
     * while null, clicks do nothing.
     */
    var onItemClick: ((ThemeBean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ThemeVH {
        val binding = ItemThemeBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ThemeVH(binding)
    }

    override fun onBindViewHolder(holder: ThemeVH, position: Int) {
        holder.bind(dataList[position])
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Replaces the whole list.
     *
     * Note: this adapter does NOT use DiffUtil. It always calls notifyDataSetChanged().
     */
    fun submitList(list: List<ThemeBean>?) {
        // Clearing first means a null or empty argument leaves the adapter empty; otherwise the
        // argument's elements are copied into the adapter's list.
        dataList.clear()
        if (!list.isNullOrEmpty()) dataList.addAll(list)
        notifyDataSetChanged()
    }

    inner class ThemeVH(private val binding: ItemThemeBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(bean: ThemeBean) {
            // A null name is shown as an empty title.
            binding.tvTitle.text = bean.name ?: ""
            binding.tvSubtitle.text = bean.subtitle()
            // The badge is hidden only when userRange is exactly 2; any other value, including
            // unexpected ones, shows it.
            binding.ivFree.visibility = if (bean.userRange == 2) View.GONE else View.VISIBLE

            val url = bean.displayCoverUrl()
            if (url.isNotEmpty()) {
                Glide.with(binding.ivCover)
                    .load(url)
                    .placeholder(R.color.gray_f3)
                    .error(R.color.gray_f3)
                    .into(binding.ivCover)
            } else {
                // Cancels any pending Glide load from this holder's previous bean before showing
                // the gray fill.
                Glide.with(binding.ivCover).clear(binding.ivCover)
                binding.ivCover.setImageResource(R.color.gray_f3)
            }

            // The listener is set again on every bind, so a recycled row reports the bean it shows
            // now, not the one it showed first.
            binding.root.setOnClickListener {
                onItemClick?.invoke(bean)
            }
        }
    }
}
