/*
 * Shows a pager of widgets received through the intent, one page per widget. onCreate inflates the
 * layout, reads widgetList, titleName and currentPosition as WidgetRvAdapter sends them, and opens
 * on the requested page. PageAdapter reuses the grid cell layout, stretched to fill the page.
 */
package com.prirovio.fundesktopcomponent.deskComponent.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.ActivityWidgetCustomBinding
import com.prirovio.fundesktopcomponent.databinding.ItemWidgetBinding
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean

/**
 * 组件定制页：标题为 titleName，按页展示 widgetList，从 currentPosition 开始。
 */
class WidgetCustomActivity : BaseActivity() {

    lateinit var binding: ActivityWidgetCustomBinding
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityWidgetCustomBinding.inflate(mLayoutInflater)
        setContentView(binding.root)
        // A missing list falls back to an empty one, so the pager still gets an adapter.
        val widgets = intent.getParcelableArrayListExtra<WidgetsBean>("widgetList") ?: arrayListOf()
        // A null or an empty title both fall back to the default label.
        binding.titleTv.text = intent.getStringExtra("titleName")?.ifEmpty { null } ?: "组件"
        binding.backIv.setOnClickListener { finish() }
        binding.viewPager.adapter = PageAdapter(widgets)
        // false skips the scroll animation, so the page opens already on the tapped widget.
        // ViewPager2 clamps a position outside the list to its ends.
        binding.viewPager.setCurrentItem(intent.getIntExtra("currentPosition", 0), false)
    }

    /** 单页：组件封面 + 名称 */
    private class PageAdapter(private val widgets: List<WidgetsBean>) : RecyclerView.Adapter<PageAdapter.VH>() {

        class VH(val binding: ItemWidgetBinding) : RecyclerView.ViewHolder(binding.root)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
            val binding = ItemWidgetBinding.inflate(LayoutInflater.from(parent.context), parent, false)
            // ViewPager2 的页面必须铺满
            binding.root.layoutParams = RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            return VH(binding)
        }

        override fun getItemCount(): Int = widgets.size

        override fun onBindViewHolder(holder: VH, position: Int) {
            val widget = widgets[position]
            holder.binding.nameTv.text = widget.name.ifEmpty { "组件" }
            // fitCenter shows the whole cover, unlike the cropped grid cell.
            Glide.with(holder.binding.coverIv)
                .load(widget.displayCoverUrl())
                .placeholder(R.color.gray_f3)
                .error(R.color.gray_f3)
                .fitCenter()
                .into(holder.binding.coverIv)
        }
    }
}
