/*
 * Lists the host theme's desktop widgets in a two-column grid and opens the matching customization
 * screen on tap. Items of view type 0 take one column, and other view types take the full row.
 * Widgets with componentStyleCode "jiewan" go to JiewanCustomActivity with an id taken from resId
 * or id. Other widgets need a non-blank style code and are sent to WidgetCustomActivity as a
 * one-item list. A help link only shows a toast and is hidden when there are no widgets.
 */
package com.prirovio.fundesktopcomponent.theme.apply.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.GridLayoutManager

import com.prirovio.fundesktopcomponent.base.BaseFragment
import com.prirovio.fundesktopcomponent.databinding.FragmentThemeApplyWidgetBinding
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.deskComponent.view.WidgetCustomActivity
import com.prirovio.fundesktopcomponent.jiewan.view.JiewanCustomActivity
import com.prirovio.fundesktopcomponent.theme.apply.ThemeApplyActivity
import com.prirovio.fundesktopcomponent.theme.apply.adapter.ThemeApplyWidgetAdapter

/**
 * 主题应用页组件 Fragment。
 *
 * 页面展示 [ThemeApplyActivity] 提供的 desktopList，
 * 点击组件后会把当前组件包装成列表并跳到组件定制页，
 * 帮助说明入口目前只提示开发中。
 */
class ThemeApplyWidgetFragment : BaseFragment() {

    /** ViewBinding 的可空持有者，视图销毁后清空，避免无效视图引用造成内存泄露。 */
    private var _binding: FragmentThemeApplyWidgetBinding? = null

    /** 当前页面可安全访问的布局绑定对象，仅在 onCreateView 到 onDestroyView 之间有效。 */
    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentThemeApplyWidgetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A host that is not ThemeApplyActivity, or a null desktopList, gives an empty grid.
        val widgetList =
            (activity as? ThemeApplyActivity)?.themeBean?.desktopList ?: emptyList<WidgetsBean>()

        // Created before the layout manager because the span lookup below queries its view types.
        val widgetAdapter = ThemeApplyWidgetAdapter(widgetList, ::openWidgetCustom)
        binding.rvWidget.layoutManager = GridLayoutManager(requireContext(), 2).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                // 非默认类型的条目占满整行。
                override fun getSpanSize(position: Int): Int =
                    if (widgetAdapter.getItemViewType(position) == 0) 1 else 2
            }
        }
        binding.rvWidget.adapter = widgetAdapter

        // 帮助说明暂未开放，点击仅提示开发中。
        binding.tvHelp.setOnClickListener {
            toast("帮助说明开发中")
        }

        // 空列表时隐藏帮助入口。
        binding.tvHelp.visibility = if (widgetList.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * 打开组件定制页。
     *
     * jiewan 样式的组件进入 JiewanCustomActivity，
     * 其余组件把当前点击的组件包装成单元素列表后进入组件定制页。
     */
    private fun openWidgetCustom(widget: WidgetsBean) {
        // resId is preferred, and id is used when resId is blank. If both are blank, a toast is
        // shown and the method returns from inside run.
        if (widget.componentStyleCode == "jiewan") {
            val jiewanId = widget.resId
                .takeIf { it.isNotBlank() }
                ?: widget.id.takeIf { it.isNotBlank() }
                ?: run {
                    toast("组件信息异常")
                    return
                }
            startActivity(JiewanCustomActivity.createIntent(requireContext(), jiewanId))
            return
        }

        // Null or blank style codes stop here, so WidgetCustomActivity is only opened for a named
        // style.
        if (widget.componentStyleCode.isNullOrBlank()) {
            toast("组件信息异常")
            return
        }

        // An empty name falls back to a generic title.
        val title = widget.name.ifEmpty { "组件" }

        // The screen receives only the tapped widget, so currentPosition is always 0.
        startActivity(
            Intent(requireContext(), WidgetCustomActivity::class.java)
                .putExtra("titleName", title)
                .putExtra("currentPosition", 0)
                .putParcelableArrayListExtra(
                    "widgetList",
                    arrayListOf(widget)
                )
        )
    }

    /** View 生命周期结束时释放 binding。 */
    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super, so binding cannot be used once the view is gone.
        _binding = null
    }
}
