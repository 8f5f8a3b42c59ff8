/*
 * Converts ad sizes between pixels and dp using the display density. feedExpressSize picks a pixel
 * width from the screen, and ofPx adds the dp values.
 */
package com.prirovio.fundesktopcomponent.ad.csj

import android.content.Context

/**
 * 广告尺寸换算：SDK 的模板尺寸用 dp，图片尺寸用 px。
 */
object CsjAdScreenSize {

    class Size(val widthPx: Int, val heightPx: Int, val widthDp: Float, val heightDp: Float)

    /** 由像素尺寸得到同时带 px / dp 的尺寸 */
    fun ofPx(context: Context, widthPx: Int, heightPx: Int): Size {
        val density = context.resources.displayMetrics.density
        return Size(widthPx, heightPx, widthPx / density, heightPx / density)
    }

    /**
     * 信息流模板尺寸：宽为屏宽减去两侧 [padding]，且不超过 [maxWidth]（均为像素）；
     * 高为 0，即由模板按宽度自适应。
     */
    fun feedExpressSize(context: Context, padding: Float, maxWidth: Float): Size {
        val screenWidth = context.resources.displayMetrics.widthPixels
        // Example: a 1080 px screen with padding 48, maxWidth 900 and density 3 gives 984, capped
        // to 900, so 900 px or 300 dp. The floor of 1 stops a large padding from producing a zero
        // or negative width.
        val width = (screenWidth - 2 * padding).coerceAtMost(maxWidth).coerceAtLeast(1f)
        return ofPx(context, width.toInt(), 0)
    }
}
