/*
 * Extension functions flatten a ThemeBean into small display models for the theme detail page,
 * with every null list treated as empty.
 */
package com.prirovio.fundesktopcomponent.theme.bean

import com.prirovio.fundesktopcomponent.deskComponent.configure.WidgetConfig

/** 主题详情页的展示数据，由 ThemeBean 转换 */
class ThemeBannerUi(val coverUrl: String)

class ThemeWallpaperUi(val coverUrl: String)

/** isWide：2x4 组件占宽格 */
class ThemeWidgetUi(val isWide: Boolean, val name: CharSequence?, val coverUrl: String)

class ThemeIconUi(val name: CharSequence?, val iconUrl: String)

/** 轮播图为预览图，没有预览图时用封面 */
fun ThemeBean.bannerUis() = previewList.orEmpty().ifEmpty { listOf(displayCoverUrl()) }.map { ThemeBannerUi(it) }

/**
 * Uses each wallpaper's preview-first cover.
 */
fun ThemeBean.wallpaperUis() = wallpaperList.orEmpty().map { ThemeWallpaperUi(it.displayCoverUrl()) }

fun ThemeBean.widgetUis() = desktopList.orEmpty().map {
    // Wide only when the style map entry for the widget's style code is exactly "2x4"; a missing
    // entry gives a narrow cell.
    ThemeWidgetUi(WidgetConfig.widgetStyleMap[it.componentStyleCode] == "2x4", it.name, it.displayCoverUrl())
}

fun ThemeBean.iconUis() = iconList.orEmpty().map { ThemeIconUi(it.displayName(), it.displayUrl()) }
