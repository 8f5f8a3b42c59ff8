/*
 * Process-wide mutable values, read and written from anywhere in the app and kept only in memory.
 */
package com.prirovio.fundesktopcomponent.util

/** 全局运行时常量：设备与渠道信息由 [com.prirovio.fundesktopcomponent.FunDesktopComponent] 启动时填充。 */
object Constant {
    var appVersion = ""
    var sourceChannel = "official"
    var subSourceChannel = "official"
    var firstAdPromotionId = ""
    /**
     * uid and androidId stay empty strings until something assigns them.
     */
    var uid = ""
    var androidId = ""

    /** 广告总开关，0 为关闭 */
    var adSwitchStatus = 1

    /** 首次进入的页面与分类 id，例如 starryWallpaper_liveWallpaper */
    var defaultFirstVisitPage: String? = null
    var defaultFirstVisitPageCategoryCode: String? = null
}
