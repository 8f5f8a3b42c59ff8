/*
 * Requests immersive Draw video ads from the ad SDK and hands back only those that end up with a
 * view to show. load moves itself onto the main thread, builds an AdSlot sized from the given
 * pixel dimensions and sends the request through a TTAdNative that is created lazily. The SDK
 * listener switches to the UI thread and passes the batch to handleLoadedAds. There each ad gets a
 * dislike callback, and template ads also get a render listener. A shared counter and list collect
 * each ad's outcome, and onResult fires once the counter reaches the batch size.
 */
package com.prirovio.fundesktopcomponent.ad.csj

import android.app.Activity
import android.os.Looper
import android.view.View
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTDrawFeedAd
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener
import com.prirovio.fundesktopcomponent.ad.AdFinishReporter
import com.prirovio.fundesktopcomponent.util.L
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger

/**
 * 穿山甲 Draw 沉浸式视频 Feed 加载器。
 * Draw 为独立位（[TTDrawFeedAd]）。
 *
 * - **请求**：[TTAdNative.loadDrawFeedAd]；每次 [MAX_COUNT_PER_REQUEST] 条，分次拉取
 * - **展示**：独立 `AdSlot` 位；模板广告通过 [TTDrawFeedAd.render] 渲染
 * - **生命周期**：须随宿主 Activity 销毁（本加载器使用 Activity 弱引用）
 */
class CsjDrawFeedLoader(activity: Activity) {

    companion object {
        private const val TAG = "CsjDrawFeedLoader"
        /** 每次请求的广告条数上限 */
        private const val MAX_COUNT_PER_REQUEST = 1

        /**
         * Destroys each ad and ignores any exception from a single destroy, so one failure does
         * not stop the rest; a null list does nothing.
         */
        fun destroy(ads: List<TTDrawFeedAd>?) {
            ads?.forEach { runCatching { it.destroy() } }
        }
    }

    /**
     * The loader holds the Activity weakly, so load reports an empty result once the Activity has
     * been collected.
     */
    private val activityRef = WeakReference(activity)
    /**
     * Created on the first load that reaches the request step, then reused by later loads.
     */
    private var adNative: TTAdNative? = null

    /**
     * @param widthPx / [heightPx] 为视频广告展示宽/高（像素），供 [AdSlot] 设置 accepted size。
     * @param onResult 结果回调；失败时为空列表
     * @param onAdClosed 不喜欢/关闭（不再感兴趣）时回调，在主线程
     * @param placementAdId 下发的 `ad_id`（若有）；**素材真实展示**（[MediationExpressRenderListener.onAdShow]）时用于上报
     */
    fun load(
        codeId: String,
        widthPx: Int,
        heightPx: Int,
        count: Int,
        onResult: (List<TTDrawFeedAd>) -> Unit,
        onAdClosed: (TTDrawFeedAd) -> Unit = {},
        placementAdId: String? = null
    ) {
        // A missing or finishing Activity yields an empty result at once, on the caller's thread.
        val activity = activityRef.get()
        if (activity == null || activity.isFinishing) {
            onResult(emptyList())
            return
        }
        // Off the main thread, load calls itself again on the UI thread with the same arguments,
        // so the steps below run on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread {
                load(codeId, widthPx, heightPx, count, onResult, onAdClosed, placementAdId)
            }
            return
        }
        if (!CsjAdSdk.isReady()) {
            L.e(TAG, "SDK 未就绪，跳过 Draw 请求")
            onResult(emptyList())
            return
        }
        // Clamps the request to 1..MAX_COUNT_PER_REQUEST; with the cap at 1, a count of 0 and a
        // count of 5 both become 1.
        val adCount = count.coerceIn(1, MAX_COUNT_PER_REQUEST)
        val screen = CsjAdScreenSize.ofPx(activity, widthPx, heightPx)
        val slot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdCount(adCount)
            .setExpressViewAcceptedSize(screen.widthDp, screen.heightDp)
            .setImageAcceptedSize(screen.widthPx, screen.heightPx)
            .setMediationAdSlot(
                MediationAdSlot.Builder()
                    .setUseSurfaceView(false)
                    .build()
            )
            .build()
        if (adNative == null) {
            adNative = TTAdSdk.getAdManager().createAdNative(activity)
        }
        adNative!!.loadDrawFeedAd(slot, object : TTAdNative.DrawFeedAdListener {
            override fun onError(code: Int, message: String?) {
                L.e(TAG, "Draw 加载失败 code=$code msg=$message codeId=$codeId")
                // Both SDK outcomes are posted to the UI thread, so request results reach onResult
                // there.
                activity.runOnUiThread { onResult(emptyList()) }
            }

            override fun onDrawFeedAdLoad(ads: List<TTDrawFeedAd>?) {
                activity.runOnUiThread {
                    handleLoadedAds(activity, ads, onResult, onAdClosed, placementAdId)
                }
            }
        })
    }

    private fun handleLoadedAds(
        activity: Activity,
        ads: List<TTDrawFeedAd>?,
        onResult: (List<TTDrawFeedAd>) -> Unit,
        onAdClosed: (TTDrawFeedAd) -> Unit,
        placementAdId: String?
    ) {
        // A null or empty batch finishes immediately with an empty list.
        if (ads.isNullOrEmpty()) {
            onResult(emptyList())
            return
        }
        val readyAds = mutableListOf<TTDrawFeedAd>()
        // done counts ads whose outcome is settled; readyAds is locked on every add because the
        // render listener also adds to it.
        val done = AtomicInteger(0)
        val total = ads.size

        // Every ad path ends in a call here. With three ads, onResult receives a snapshot of the
        // ready ads on the third call, in whatever order the ads settle.
        fun tryFinish() {
            if (done.incrementAndGet() >= total) {
                onResult(readyAds.toList())
            }
        }

        for (ad in ads) {
            bindCloseListeners(activity, ad, onAdClosed)
            // A throwing check counts the ad as a template ad; a null mediation manager counts it
            // as non-template.
            val isExpress = runCatching { ad.mediationManager?.isExpress == true }.getOrDefault(true)
            if (isExpress) {
                // After a successful bind, the listener counts the ad. The ad is counted here,
                // without being kept, only if render() throws.
                val bound = bindExpressListener(ad, placementAdId, readyAds, ::tryFinish)
                if (bound) {
                    // 主动触发模板渲染，结果经渲染监听回调
                    val rendered = runCatching { ad.render() }.isSuccess
                    if (!rendered) tryFinish()
                } else {
                    // If no render listener could be set, the ad is kept only when it already has
                    // a view; it is counted either way.
                    if (ad.adView != null) {
                        synchronized(readyAds) { readyAds.add(ad) }
                        tryFinish()
                    } else {
                        tryFinish()
                    }
                }
            } else {
                // Non-template ads skip rendering and are ready only when adView is non-null.
                if (ad.adView != null) {
                    synchronized(readyAds) { readyAds.add(ad) }
                    tryFinish()
                } else {
                    tryFinish()
                }
            }
        }
    }

    /**
     * Returns false if setting the listener throws, which sends the caller to the adView check
     * instead.
     */
    private fun bindExpressListener(
        drawAd: TTDrawFeedAd,
        placementAdId: String?,
        readyAds: MutableList<TTDrawFeedAd>,
        tryFinish: () -> Unit
    ): Boolean {
        return runCatching {
            drawAd.setExpressRenderListener(object : MediationExpressRenderListener {
                override fun onRenderSuccess(view: View?, width: Float, height: Float, isExpress: Boolean) {
                    // Either the ad's own view or the rendered view is enough to accept the ad.
                    if (drawAd.adView != null || view != null) {
                        synchronized(readyAds) { readyAds.add(drawAd) }
                    }
                    tryFinish()
                }

                override fun onRenderFail(view: View?, msg: String?, code: Int) {
                    tryFinish()
                }

                override fun onAdShow() {
                    // Reporting happens on actual display, not on load, and passes the
                    // placementAdId as given, including null.
                    AdFinishReporter.report(placementAdId)
                }

                override fun onAdClick() {}
            })
        }.isSuccess
    }

    private fun bindCloseListeners(
        activity: Activity,
        drawAd: TTDrawFeedAd,
        onAdClosed: (TTDrawFeedAd) -> Unit
    ) {
        runCatching {
            // Choosing a dislike option hands the ad to onAdClosed on the UI thread, while cancel
            // and show are ignored. If setting the callback fails, the failure is swallowed and
            // the ad has no close hook.
            drawAd.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
                override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                    activity.runOnUiThread { onAdClosed(drawAd) }
                }

                override fun onCancel() {}

                override fun onShow() {}
            })
        }
    }
}
