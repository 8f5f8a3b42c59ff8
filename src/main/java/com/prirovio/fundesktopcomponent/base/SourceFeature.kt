/*
 * Membership entry sources, each carrying its display string.
 */
package com.prirovio.fundesktopcomponent.base

/** 开通会员的入口来源，value 传给 [com.prirovio.fundesktopcomponent.mine.OpenVipTypeHelper] 并显示在会员页 */
enum class SourceFeature(val value: String) {
    VIP_THEME("会员主题"),
    VIP_WALLPAPER("会员壁纸")
}
