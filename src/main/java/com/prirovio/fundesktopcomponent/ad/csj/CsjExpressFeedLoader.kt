/*
 * Loads and renders template feed ads from the ad SDK for list rows. load moves itself to the main
 * thread, checks the activity and the SDK, builds an AdSlot and requests ads. The listener posts
 * the batch to the UI thread, where renderAll attaches callbacks and renders each ad. onResult
 * receives only the ads that rendered, and the caller must later pass them to destroy.
 */
package com.prirovio.fundesktopcomponent.ad.csj

import android.app.Activity
import android.os.Looper
import android.view.View
import com.bytedance.sdk.openadsdk.AdSlot
import com.bytedance.sdk.openadsdk.TTAdDislike
import com.bytedance.sdk.openadsdk.TTAdNative
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTNativeExpressAd
import com.prirovio.fundesktopcomponent.ad.AdFinishReporter
import com.prirovio.fundesktopcomponent.util.L
import java.lang.ref.WeakReference

/**
 * 穿山甲原生信息流（模板）加载器，供壁纸列表与组件列表的广告行使用。
 *
 * - **请求**：[TTAdNative.loadNativeExpressAd]；每次至多 [MAX_COUNT_PER_REQUEST] 条
 * - **渲染**：逐条 [TTNativeExpressAd.render]，全部有结果后在主线程回调渲染成功的广告
 * - **生命周期**：持有 Activity 弱引用；广告用完须 [destroy]
 */
class CsjExpressFeedLoader(activity: Activity) {

    companion object {
        private const val TAG = "CsjExpressFeedLoader"
        /** 每次请求的广告条数上限 */
        private const val MAX_COUNT_PER_REQUEST = 3

        /**
         * runCatching around each ad keeps one throwing destroy from stopping the rest. A null
         * list does nothing.
         */
        fun destroy(ads: List<TTNativeExpressAd>?) {
            ads?.forEach { runCatching { it.destroy() } }
        }
    }

    private val activityRef = WeakReference(activity)
    /**
     * Created on the first load that passes the checks, then reused for later requests.
     */
    private var adNative: TTAdNative? = null

    /**
     * @param widthDp / [heightDp] 模板期望尺寸（dp），高为 0 表示自适应
     * @param onResult 渲染成功的广告；失败时为空列表，在主线程
     * @param onAdClosed 用户关闭（不喜欢）时回调，在主线程
     * @param placementAdId 下发的 `ad_id`；素材真实展示时用于上报
     */
    fun load(
        codeId: String,
        widthDp: Float,
        heightDp: Float,
        count: Int,
        onResult: (List<TTNativeExpressAd>) -> Unit,
        onAdClosed: (TTNativeExpressAd) -> Unit = {},
        placementAdId: String? = null
    ) {
        val activity = activityRef.get()
        // Without a live activity nothing can create the loader or post callbacks, so an empty
        // result is returned at once.
        if (activity == null || activity.isFinishing) {
            onResult(emptyList())
            return
        }
        // Off the main thread, the whole call is re-posted to the UI thread with the same
        // arguments, and this invocation returns.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            activity.runOnUiThread {
                load(codeId, widthDp, heightDp, count, onResult, onAdClosed, placementAdId)
            }
            return
        }
        if (!CsjAdSdk.isReady()) {
            L.e(TAG, "SDK 未就绪，跳过信息流请求")
            onResult(emptyList())
            return
        }
        // The count is clamped into 1..3. For example, 0 requests 1 ad and 5 requests 3.
        val slot = AdSlot.Builder()
            .setCodeId(codeId)
            .setAdCount(count.coerceIn(1, MAX_COUNT_PER_REQUEST))
            .setExpressViewAcceptedSize(widthDp, heightDp)
            .build()
        if (adNative == null) {
            adNative = TTAdSdk.getAdManager().createAdNative(activity)
        }
        adNative!!.loadNativeExpressAd(slot, object : TTAdNative.NativeExpressAdListener {
            override fun onError(code: Int, message: String?) {
                L.e(TAG, "信息流加载失败 code=$code msg=$message codeId=$codeId")
                activity.runOnUiThread { onResult(emptyList()) }
            }

            override fun onNativeExpressAdLoad(ads: List<TTNativeExpressAd>?) {
                // Rendering and all settle bookkeeping run on the UI thread, so readyAds and done
                // in renderAll are touched from one thread only.
                activity.runOnUiThread { renderAll(activity, ads, onResult, onAdClosed, placementAdId) }
            }
        })
    }

    private fun renderAll(
        activity: Activity,
        ads: List<TTNativeExpressAd>?,
        onResult: (List<TTNativeExpressAd>) -> Unit,
        onAdClosed: (TTNativeExpressAd) -> Unit,
        placementAdId: String?
    ) {
        // Needed because with no ads settle never runs, and onResult would otherwise never be
        // called.
        if (ads.isNullOrEmpty()) {
            onResult(emptyList())
            return
        }
        val readyAds = mutableListOf<TTNativeExpressAd>()
        var done = 0

        // Each ad settles once (render success, render failure or a throwing render); the result
        // goes out after the last one. Failed ads are destroyed here.
        fun settle(ad: TTNativeExpressAd, ok: Boolean) {
            if (ok) readyAds.add(ad) else runCatching { ad.destroy() }
            // Example: with 3 ads where the second fails, done reaches 3 after the third settles
            // and the output holds ads one and three. The caller gets a copy, not the working
            // list.
            if (++done == ads.size) onResult(readyAds.toList())
        }

        for (ad in ads) {
            // Dislike setup is guarded on its own, so an exception there does not skip rendering
            // this ad.
            runCatching {
                ad.setDislikeCallback(activity, object : TTAdDislike.DislikeInteractionCallback {
                    override fun onSelected(position: Int, value: String?, enforce: Boolean) {
                        activity.runOnUiThread { onAdClosed(ad) }
                    }

                    override fun onCancel() {}

                    override fun onShow() {}
                })
            }
            ad.setExpressInteractionListener(object : TTNativeExpressAd.ExpressAdInteractionListener {
                override fun onRenderSuccess(view: View?, width: Float, height: Float) {
                    // A render success with no view, from either the callback or the ad, counts as
                    // a failure and destroys the ad.
                    activity.runOnUiThread { settle(ad, ad.expressAdView != null || view != null) }
                }

                override fun onRenderFail(view: View?, msg: String?, code: Int) {
                    L.e(TAG, "信息流渲染失败 code=$code msg=$msg")
                    activity.runOnUiThread { settle(ad, false) }
                }

                // Reported on real impression, not on successful render.
                override fun onAdShow(view: View?, type: Int) {
                    AdFinishReporter.report(placementAdId)
                }
            })
            // A synchronous throw from render settles the ad as failed here, so the count can
            // still reach ads.size.
            if (runCatching { ad.render() }.isFailure) settle(ad, false)
        }
    }
}
