/*
 * Binds one category's widgets into grid cells with a cover, a corner badge and a name, loading
 * images with Glide. Clicking a cell opens WidgetCustomActivity with the whole list, the category
 * title and the tapped position, so the pager starts on that widget.
 */
package com.prirovio.fundesktopcomponent.deskComponent.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.databinding.ItemWidgetBinding
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.deskComponent.view.WidgetCustomActivity

/**
 * 某一分类下的组件宫格：封面、角标、名称；跨度由 [WidgetListRvAdapter.spanSizeFor] 决定。
 * 点击进入组件定制页，带上整组组件与点击位置。
 */
class WidgetRvAdapter(
    private val context: Context,
    private val list: List<WidgetsBean>
) : RecyclerView.Adapter<WidgetRvAdapter.VH>() {

    /** 所属分类名，作为定制页标题 */
    var titleName: String? = null

    class VH(val binding: ItemWidgetBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemWidgetBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = list[position]
        val binding = holder.binding
        // An empty name shows the default label.
        binding.nameTv.text = item.name.ifEmpty { "组件" }
        // The grey colour covers both the loading state and a failed load.
        Glide.with(binding.coverIv)
            .load(item.displayCoverUrl())
            .placeholder(R.color.gray_f3)
            .error(R.color.gray_f3)
            .centerCrop()
            .into(binding.coverIv)
        // 无角标时隐藏并清除，避免复用时残留上一个组件的角标
        val cornerUrl = item.cornerUrl
        if (cornerUrl.isNullOrEmpty()) {
            binding.connerIv.visibility = View.GONE
            Glide.with(binding.connerIv).clear(binding.connerIv)
        } else {
            binding.connerIv.visibility = View.VISIBLE
            Glide.with(binding.connerIv).load(cornerUrl).into(binding.connerIv)
        }
        binding.root.setOnClickListener {
            // Position and title are read when the tap happens, so list shifts or a title set
            // after binding are reflected. bindingAdapterPosition is NO_POSITION (-1) once the
            // holder is detached. The list is copied into an ArrayList because the extra takes
            // one.
            context.startActivity(
                Intent(context, WidgetCustomActivity::class.java)
                    .putExtra("titleName", titleName)
                    .putExtra("currentPosition", holder.bindingAdapterPosition)
                    .putParcelableArrayListExtra("widgetList", ArrayList(list))
            )
        }
    }
}
