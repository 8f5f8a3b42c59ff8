/*
 * Turns a raw ad link into the final URL in three passes: macro substitution, then user
 * parameters, then tracking parameters. Each parameter pass merges its keys into a map and
 * rebuilds the query. It also makes random session IDs that callers pass back as frontSessionId.
 */
package com.prirovio.fundesktopcomponent.ad

import android.content.Context
import android.net.Uri
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.util.Constant
import com.prirovio.fundesktopcomponent.util.IPUtil
import java.security.SecureRandom

object AdUrlBuilder {

    /**
     * 替换宏 + 拼接用户参数和 track 参数
     *
     * @param rawUrl 广告链接
     * @param adId 替换 {adId} 宏
     * @param positionId 替换 {positionId} 宏
     * @param materialId 替换 {materialId} 宏
     * @param frontSessionId 当前前台会话 ID
     */
    fun buildUrl(
        context: Context,
        rawUrl: String,
        adId: String = "",
        positionId: String = "",
        materialId: String = "",
        frontSessionId: String = ""
    ): String {
        // A blank link is returned unchanged, skipping every pass.
        if (rawUrl.isBlank()) return rawUrl

        var result = rawUrl

        // 替换宏
        result = replaceMacros(result, adId, positionId, materialId)

        // 拼接用户参数
        result = appendUserParams(context, result)

        // 拼接 track 参数
        result = appendTrackParams(context, result, frontSessionId)

        return result
    }

    /**
     * 替换宏
     */
    private fun replaceMacros(url: String, adId: String, positionId: String, materialId: String): String {
        // Replaces every occurrence; an empty argument erases its macro, so {adId} becomes nothing
        // when adId is empty.
        return url
            .replace("{adId}", adId)
            .replace("{positionId}", positionId)
            .replace("{materialId}", materialId)
            .replace("{appCode}", "starryWallpaper")
    }

    /**
     * 拼接 mobile and firstAdPromotionId, subSourceChannel
     */
    private fun appendUserParams(context: Context, url: String): String {
        return try {
            // 取 UserInfoCache 中的手机号，没有则为空
            val userInfo = UserInfoCache.getCache(context)
            val mobile = userInfo?.mobile ?:""

            val uri = Uri.parse(url)
            val params = uri.toParamMap()

            // Assignment overwrites a same-named parameter already in the link, keeping its
            // position; new keys go at the end.
            params["mobile"] = mobile
            params["firstAdPromotionId"] = Constant.firstAdPromotionId
            params["subSourceChannel"] = Constant.subSourceChannel

            // Clearing the query and rebuilding it from the map keeps each key to a single
            // occurrence.
            val builder = uri.buildUpon().clearQuery()
            for ((key, value) in params) {
                builder.appendQueryParameter(key, value)
            }
            builder.build().toString()
        } catch (_: Exception) {
            // On any exception the link is returned as received, so the next pass still runs.
            url
        }
    }


    /**
     * Runs after appendUserParams, so appSubChannel repeats the subSourceChannel value added
     * there.
     */
    private fun appendTrackParams(context: Context, url: String, frontSessionId: String): String {
        return try {
            val uri = Uri.parse(url)
            val params = uri.toParamMap()
            params["originType"] = "2"
            params["originName"] = "星芒壁纸APP"
            params["userDeviceType"] = "安卓"
            params["appVersion"] = Constant.appVersion
            params["appSourceChannel"] = Constant.sourceChannel
            params["appSubChannel"] = Constant.subSourceChannel
            params["userId"] = Constant.uid
            // Login state is encoded as "1" or "0".
            params["isLogin"] = if (UserInfoCache.isLogin()) "1" else "0"
            params["ip"] = IPUtil.getLocalIpAddress(context)
            params["deviceId"] = Constant.androidId
            params["frontSessionId"] = frontSessionId
            params["packageName"] = context.packageName
            val builder = uri.buildUpon().clearQuery()
            for ((key, value) in params) {
                builder.appendQueryParameter(key, value)
            }
            builder.build().toString()
        } catch (_: Exception) {
            url
        }
    }


    /**
     * getQueryParameter yields only the first value, so a repeated key keeps one value; a missing
     * value becomes an empty string.
     */
    private fun Uri.toParamMap(): MutableMap<String, String> {
        val map = mutableMapOf<String, String>()
        for (key in queryParameterNames) {
            map[key] = getQueryParameter(key) ?: ""
        }
        return map
    }

    /**
     * 生成唯一的 frontSessionId
     *
     * 格式：app_sess_ 前缀 + 16 位十六进制字符串
     */
    fun generateFrontSessionId(): String {
        // Eight bytes give 16 hex characters, so with the prefix every ID is 25 characters long.
        val bytes = ByteArray(8)
        SecureRandom().nextBytes(bytes)
        return "app_sess_" + bytes.joinToString("") { "%02x".format(it) }
    }
}
