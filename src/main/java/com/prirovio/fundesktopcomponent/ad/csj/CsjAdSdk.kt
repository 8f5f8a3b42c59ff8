/*
 * Starts the ad SDK at most once per process and tracks whether it is usable. initIfNeeded skips
 * work when already ready or when the app id is blank, claims the starting flag, then runs
 * startSdk on the main thread, posting to it from other threads. startSdk calls init and then
 * start, and the start callback sets the flags. isReady needs both the local flag and the SDK's
 * own readiness.
 */
package com.prirovio.fundesktopcomponent.ad.csj

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bytedance.sdk.openadsdk.TTAdConfig
import com.bytedance.sdk.openadsdk.TTAdSdk
import com.bytedance.sdk.openadsdk.TTCustomController
import com.prirovio.fundesktopcomponent.util.L
import java.util.concurrent.atomic.AtomicBoolean

object CsjAdSdk {
    private const val TAG = "CsjAdSdk"

    /**
     * Volatile so writes made from the start callback are seen by callers on other threads.
     */
    @Volatile internal var ready = false
    private val mainHandler = Handler(Looper.getMainLooper())
    internal val started = AtomicBoolean(false)
    internal val starting = AtomicBoolean(false)

    fun isReady(): Boolean = ready && TTAdSdk.isSdkReady()

    fun initIfNeeded(
        context: Context,
        appId: String = CsjAdConfig.APP_ID
    ) {
        if (ready || TTAdSdk.isSdkReady()) {
            ready = true
            return
        }
        if (appId.isBlank()) {
            L.e(TAG, "跳过初始化：CsjAdConfig.APP_ID 未配置")
            return
        }
        if (started.get()) return
        // Only the caller that flips starting from false to true continues, so overlapping calls
        // cannot start the SDK twice.
        if (!starting.compareAndSet(false, true)) return
        val appContext = context.applicationContext
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startSdk(appContext, appId)
        } else {
            mainHandler.post { startSdk(appContext, appId) }
        }
    }

    /**
     * Rechecks readiness, since a posted run may execute after the SDK has already become ready.
     */
    private fun startSdk(appContext: Context, appId: String) {
        if (ready || TTAdSdk.isSdkReady()) {
            started.set(true)
            starting.set(false)
            ready = true
            return
        }

        val success = TTAdSdk.init(
            appContext,
            TTAdConfig.Builder()
                .appId(appId)
                .appName(CsjAdConfig.APP_NAME)
                .useMediation(CsjAdConfig.USE_MEDIATION)
                .debug(false)
                .supportMultiProcess(false)
                .allowShowNotify(true)
                .customController(privacyController())
                .build()
        )
        // Clearing starting while started stays false lets a later initIfNeeded call retry.
        if (!success) {
            starting.set(false)
            ready = false
            L.e(TAG, "穿山甲融合 SDK TTAdSdk.init 返回 false")
            return
        }

        TTAdSdk.start(object : TTAdSdk.Callback {
            override fun success() {
                started.set(true)
                starting.set(false)
                ready = true
                L.e(TAG, "穿山甲融合 SDK 初始化成功, sdkReady=${TTAdSdk.isSdkReady()}")
            }

            override fun fail(code: Int, msg: String?) {
                starting.set(false)
                ready = false
                L.e(TAG, "穿山甲融合 SDK 初始化失败 code=$code msg=$msg")
            }
        })
    }

    /**
     * Anonymous subclass with no overrides, so the base class behaviour applies.
     */
    private fun privacyController(): TTCustomController = object : TTCustomController() {}
}
