/*
 * Gives ViewPager2 one wallpaper list page per catalog, passing that catalog's id and the collect
 * type to every page.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleItem

/** 每个栏目一页 [WallpaperListPageFragment]；collectType 4 动态 / 3 静态 */
class WallpaperCatalogPagerAdapter(
    fragment: Fragment,
    private val catalogs: List<TitleItem>,
    private val collectType: Int
) : FragmentStateAdapter(fragment) {

    override fun getItemCount(): Int = catalogs.size

    /**
     * Position i builds the page for the id of catalogs[i].
     */
    override fun createFragment(position: Int): Fragment =
        WallpaperListPageFragment.newInstance(catalogs[position].id, collectType)
}
