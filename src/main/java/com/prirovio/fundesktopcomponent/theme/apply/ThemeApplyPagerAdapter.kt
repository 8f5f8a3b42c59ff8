/*
 * Maps each position in the caller's tab list to a new fragment of the matching kind, so the page
 * count and order follow that list. The fragments are created without arguments.
 */
package com.prirovio.fundesktopcomponent.theme.apply

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.prirovio.fundesktopcomponent.theme.apply.fragment.ThemeApplyIconFragment
import com.prirovio.fundesktopcomponent.theme.apply.fragment.ThemeApplyWallpaperFragment
import com.prirovio.fundesktopcomponent.theme.apply.fragment.ThemeApplyWidgetFragment

/** 按可见标签顺序创建页面；各页面从宿主 [ThemeApplyActivity.themeBean] 读取主题 */
class ThemeApplyPagerAdapter(
    activity: FragmentActivity,
    private val tabs: List<ThemeApplyTab>
) : FragmentStateAdapter(activity) {

    override fun getItemCount(): Int = tabs.size

    /**
     * The when covers every ThemeApplyTab value, so a new tab needs a branch here.
     */
    override fun createFragment(position: Int): Fragment = when (tabs[position]) {
        ThemeApplyTab.WALLPAPER -> ThemeApplyWallpaperFragment()
        ThemeApplyTab.WIDGET -> ThemeApplyWidgetFragment()
        ThemeApplyTab.ICON -> ThemeApplyIconFragment()
    }
}
