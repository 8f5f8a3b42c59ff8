/*
 * STAND-IN for the carrier one-key sign-in service (a phone-number login through the mobile carrier's
 * SDK), which is not available in this build. It always declines, so every sign-in falls back to the
 * code login page (CodeLoginDialogActivity).
 */
package com.prirovio.fundesktopcomponent.homepage.login.helper

import android.content.Context
import android.util.Log
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfo

object OneKeyLogin {

    /** 一键登录；成功返回用户，失败返回 null。此处的运营商服务不可用，总是返回 null */
    fun login(context: Context): UserInfo? {
        Log.i("OneKeyLogin", "one-key login is not available in ${context.packageName}")
        return null
    }
}
