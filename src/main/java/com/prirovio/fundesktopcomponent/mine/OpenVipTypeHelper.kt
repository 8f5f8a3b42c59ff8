/*
 * Builds the membership page intent carrying the source and passes it at once to the callback. The
 * callback is responsible for starting it, as VipOpenCallback does.
 */
package com.prirovio.fundesktopcomponent.mine

import android.app.Activity
import android.content.Intent
import kotlinx.coroutines.CoroutineScope

/**
 * 开通会员入口：把带来源的会员页 Intent 交给调用方打开。
 * 本版本没有计费服务，会员页只做说明；[scope] 保留给调用方统一的构造方式。
 */
class OpenVipTypeHelper(@Suppress("unused") private val scope: CoroutineScope) {

    interface OnOpenVipCallBack {
        fun onOpenVip(intent: Intent)
    }

    fun jumpToOpenVipActivity(activity: Activity, source: String, callback: OnOpenVipCallBack) {
        callback.onOpenVip(OpenVipActivity.createIntent(activity, source))
    }
}
