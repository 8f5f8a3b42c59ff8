/*
 * Keeps the logged-in user as one JSON string under a single preferences key. getCache and
 * saveCache convert through GsonUtil, and isLogin checks the same cache using the component's
 * global context.
 */
package com.prirovio.fundesktopcomponent.homepage.login.bean

import android.content.Context
import com.prirovio.fundesktopcomponent.FunDesktopComponent
import com.prirovio.fundesktopcomponent.util.GsonUtil
import com.prirovio.fundesktopcomponent.util.SharedPreferencesHelper

/** 登录用户缓存（SharedPreferences 中的 JSON） */
object UserInfoCache {
    private const val KEY = "userInfo"

    /**
     * Returns null when nothing is stored under the key.
     */
    fun getCache(context: Context): UserInfo? = SharedPreferencesHelper(context).getString(KEY)
        ?.let { GsonUtil.gson.fromJson(it, UserInfo::class.java) }

    fun saveCache(context: Context, userInfo: UserInfo?) =
        SharedPreferencesHelper(context).putString(KEY, userInfo?.let { GsonUtil.gson.toJson(it) })

    fun isLogin(): Boolean = getCache(FunDesktopComponent.instance) != null
}
