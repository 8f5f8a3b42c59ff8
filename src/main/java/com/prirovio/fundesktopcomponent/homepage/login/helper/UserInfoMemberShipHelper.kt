/*
 * Reads the cached user and asks the server for its member status on IO. It writes the status back
 * into the cache and tells the callback whether the status equals 2. A missing or empty user id
 * answers false at once, without launching. A failed response or a null status answers false and
 * leaves the cache unchanged.
 */
package com.prirovio.fundesktopcomponent.homepage.login.helper

import android.content.Context
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 向服务端查询当前用户的会员状态并更新缓存；未登录或查询失败视为非会员 */
class UserInfoMemberShipHelper(private val scope: CoroutineScope) {

    interface MemberShipCallback {
        fun isVip(isVip: Boolean)
    }

    fun getMemberShip(context: Context, callback: MemberShipCallback) {
        val userInfo = UserInfoCache.getCache(context)
        val userId = userInfo?.userId
        if (userId.isNullOrEmpty()) {
            callback.isVip(false)
            return
        }
        scope.launch {
            val result = withContext(Dispatchers.IO) { HomePageDataSource.getMemberShip(userId) }
            val memberStatus = result.result?.memberStatus
            if (!result.success || memberStatus == null) {
                callback.isVip(false)
                return@launch
            }
            // Changes the cached object and saves it again, so later getCache calls see the new
            // status.
            userInfo.memberStatus = memberStatus
            UserInfoCache.saveCache(context, userInfo)
            callback.isVip(memberStatus == 2)
        }
    }
}
