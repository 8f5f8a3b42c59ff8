/*
 * Holds theme data together with display fallbacks: a subtitle built from item counts, and a cover
 * that falls back to the first preview image.
 */
package com.prirovio.fundesktopcomponent.theme.bean

import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean

/** 主题：一套壁纸、组件与图标；userRange 2 为会员专享，previewList 为详情页轮播图 */
class ThemeBean(
    val id: String? = null,
    val resId: String? = null,
    val name: String? = null,
    val description: String? = null,
    val coverUrl: String? = null,
    val previewList: List<String>? = null,
    val userRange: Int = 1,
    val wallpaperList: List<WallpaperBean>? = null,
    val desktopList: List<WidgetsBean>? = null,
    val iconList: List<ThemeIconBean>? = null
) {
    /**
     * A non-null description wins even when blank; otherwise null lists count as zero, e.g. 3
     * wallpapers, 2 widgets and no icon list give "3张壁纸 · 2个组件 · 0个图标".
     */
    fun subtitle(): CharSequence = description
        ?: "${wallpaperList.orEmpty().size}张壁纸 · ${desktopList.orEmpty().size}个组件 · ${iconList.orEmpty().size}个图标"

    /**
     * Cover first, then the first preview, then an empty string when both are missing or the
     * preview list is empty.
     */
    fun displayCoverUrl(): String = coverUrl ?: previewList?.firstOrNull() ?: ""
}

/**
 * One page of themes, numbered pageNum out of pages.
 */
class ThemeResult(
    val pageNum: Int = 1,
    val pages: Int = 0,
    val total: Int = 0,
    val records: List<ThemeBean>? = null
)

/** 主题图标：codeName 为图标对应应用的包名 */
class ThemeIconBean(
    val id: String = "",
    val name: String? = null,
    val codeName: String? = null,
    val iconUrl: String? = null,
    val userRange: Int = 1
) {
    fun displayUrl(): String = iconUrl.orEmpty()

    fun displayName(): CharSequence? = name
}
