/*
 * Requests one Draw ad, sized to adSize, for the slot after afterDataIndex. Loaded ads go to
 * DrawAdsLoadedCallback and dismissals go to DrawAdDismissCallback.
 */
package com.prirovio.fundesktopcomponent.wallpaper.adapter

import android.app.Activity
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdScreenSize
import com.prirovio.fundesktopcomponent.ad.csj.WallpaperDetailDrawAdStore
import com.prirovio.fundesktopcomponent.util.L
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadDrawAds(
    activity: Activity,
    adapter: WallpaperItemAdapter,
    adSize: CsjAdScreenSize.Size,
    afterDataIndex: Int?
) {
    val info = WallpaperDetailDrawAdStore.fetchPlacement()
    val codeId = WallpaperDetailDrawAdStore.getCodeId()
    // When placement info is missing, the code id is null or blank, or the activity is finishing,
    // it resets loadingAds so the adapter is not left marked as loading.
    if (info == null || codeId.isNullOrBlank() || activity.isFinishing) {
        adapter.loadingAds = false
        L.e("Draw", "getAdInfo 未就绪，跳过 loadDrawFeedAd")
        return
    }
    adapter.drawLoader?.load(
        codeId,
        adSize.widthPx,
        adSize.heightPx,
        1,
        DrawAdsLoadedCallback(adapter, afterDataIndex, this),
        DrawAdDismissCallback(adapter),
        info.placementAdId
    )
}
