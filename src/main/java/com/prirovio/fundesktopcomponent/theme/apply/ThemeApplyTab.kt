/*
 * ThemeApplyPagerAdapter maps each constant to its own fragment.
 */
package com.prirovio.fundesktopcomponent.theme.apply

/** 主题应用页的三个标签，顺序即页面顺序 */
enum class ThemeApplyTab {
    WALLPAPER, WIDGET, ICON
}
