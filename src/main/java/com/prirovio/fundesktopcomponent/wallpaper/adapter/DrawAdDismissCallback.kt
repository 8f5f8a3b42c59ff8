/*
 * Wraps a dismissed Draw ad as a function value that forwards it to the adapter's dismissAd.
 */
package com.prirovio.fundesktopcomponent.wallpaper.adapter

import com.bytedance.sdk.openadsdk.TTDrawFeedAd

internal class DrawAdDismissCallback(
    private val adapter: WallpaperItemAdapter
) : (TTDrawFeedAd) -> Unit {

    override fun invoke(ad: TTDrawFeedAd) {
        adapter.dismissAd(ad)
    }
}
