/*
 * Starts the intent that OpenVipTypeHelper passes in, using the activity this callback was created
 * with.
 */
package com.prirovio.fundesktopcomponent.theme.apply.fragment

import android.app.Activity
import android.content.Intent
import com.prirovio.fundesktopcomponent.mine.OpenVipTypeHelper

/** 打开会员开通页：由宿主 Activity 启动 [OpenVipTypeHelper] 给出的 Intent */
class VipOpenCallback(private val activity: Activity) : OpenVipTypeHelper.OnOpenVipCallBack {
    override fun onOpenVip(intent: Intent) {
        activity.startActivity(intent)
    }
}
