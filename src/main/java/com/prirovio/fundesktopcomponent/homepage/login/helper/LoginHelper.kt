/*
 * Runs the one-key login inside the caller's scope and reports the result through LoginCallback.
 * On success the user is cached and Constant.uid is set before onSuccess runs. On failure both
 * failure callbacks run in order, and the second one gets an Intent for CodeLoginDialogActivity
 * tagged with the entry point.
 */
package com.prirovio.fundesktopcomponent.homepage.login.helper

import android.content.Context
import android.content.Intent
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfo
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.homepage.login.view.CodeLoginDialogActivity
import com.prirovio.fundesktopcomponent.util.Constant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 登录入口：先尝试一键登录，成功则缓存用户并回调 onSuccess；
 * 失败时同时回调 onOneKeyLoginFailure 与 startLoginActivity（验证码登录页的 Intent），由调用方选择其一。
 */
class LoginHelper(private val scope: CoroutineScope) {

    /**
     * Every method has an empty default body, so callers override only the events they need.
     */
    interface LoginCallback {
        fun onSuccess(userInfo: UserInfo) {}
        fun onOneKeyLoginFailure(entryPoint: String) {}
        fun startLoginActivity(intent: Intent) {}
    }

    fun startOneKeyLogin(context: Context, entryPoint: String, callback: LoginCallback) {
        scope.launch {
            // Only the login call runs on IO. The caching and callbacks that follow run back on
            // the scope's own dispatcher.
            val userInfo = withContext(Dispatchers.IO) { OneKeyLogin.login(context) }
            if (userInfo != null) {
                UserInfoCache.saveCache(context, userInfo)
                Constant.uid = userInfo.userId.orEmpty()
                callback.onSuccess(userInfo)
            } else {
                callback.onOneKeyLoginFailure(entryPoint)
                callback.startLoginActivity(
                    Intent(context, CodeLoginDialogActivity::class.java).putExtra("entryPoint", entryPoint)
                )
            }
        }
    }
}
