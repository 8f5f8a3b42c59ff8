/*
 * Handles the result of one Draw ad request: it keeps only the first ad and tries to place it
 * after the given data index. When no ad arrives or it cannot be placed, it records the slot as
 * skipped, and in every case it then asks the adapter to load more.
 */
package com.prirovio.fundesktopcomponent.wallpaper.adapter

import com.bytedance.sdk.openadsdk.TTDrawFeedAd
import kotlinx.coroutines.CoroutineScope

/**
 * 多 Draw 广告时优先使用列表中第一条作为本次挂载
 * destroy 其余
 */
internal class DrawAdsLoadedCallback(
    private val adapter: WallpaperItemAdapter,
    private val afterDataIndex: Int?,
    private val scope: CoroutineScope
) : (List<TTDrawFeedAd>) -> Unit {

    override fun invoke(ads: List<TTDrawFeedAd>) {
        // Cleared first so the ensureDrawAdsLoaded calls below are not blocked by the finished
        // request.
        adapter.loadingAds = false
        ads.drop(1).forEach { runCatching { it.destroy() } }

        val ad = ads.firstOrNull()
        if (ad == null) {
            adapter.skippedSlots.add(afterDataIndex)
            adapter.ensureDrawAdsLoaded()
            return
        }
        if (!adapter.tryInsertAfter(
                afterDataIndex,
                ad
            )
        ) {
            runCatching { ad.destroy() }
            adapter.skippedSlots.add(afterDataIndex)
        }
        adapter.ensureDrawAdsLoaded()
    }
}
