/*
 * Read-only table from componentStyleCode to a size string: seven codes map onto two sizes.
 */
package com.prirovio.fundesktopcomponent.deskComponent.configure

/** 组件样式配置：componentStyleCode → 尺寸（"2x2" 占一列，"2x4" 占两列）；未收录的样式按 "2x2" 处理 */
object WidgetConfig {
    val widgetStyleMap: Map<String, String> = mapOf(
        "clock_2x2" to "2x2",
        "clock_2x4" to "2x4",
        "calendar_2x2" to "2x2",
        "calendar_2x4" to "2x4",
        "photo_2x2" to "2x2",
        "photo_2x4" to "2x4",
        "jiewan" to "2x2"
    )
}
