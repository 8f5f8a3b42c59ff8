/*
 * Builds URLs from baseUrl, sends requests with HttpURLConnection and decodes the JSON envelope
 * with Gson. The inline get and post capture the full BaseResult<T> type at the call site and pass
 * it to request. request turns HTTP errors, empty bodies and exceptions into failed results.
 */
package com.prirovio.fundesktopcomponent.api

import com.google.gson.reflect.TypeToken
import com.prirovio.fundesktopcomponent.BuildConfig
import com.prirovio.fundesktopcomponent.util.GsonUtil
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 后端接口的 HTTP 调用（阻塞，须在 IO 线程调用）。地址取 [baseUrl]，默认为构建配置的 API_BASE_URL。
 * 网络或解析失败时返回 success=false 的 [BaseResult]，不抛异常。
 */
object ApiClient {
    var baseUrl: String = BuildConfig.API_BASE_URL

    /**
     * The anonymous TypeToken subclass keeps the reified generic argument, so Gson builds a real T
     * inside result.
     */
    inline fun <reified T> get(path: String, vararg params: Pair<String, Any?>): BaseResult<T> =
        request(path + query(params), null, object : TypeToken<BaseResult<T>>() {}.type)

    inline fun <reified T> post(path: String, body: Any): BaseResult<T> =
        request(path, GsonUtil.gson.toJson(body), object : TypeToken<BaseResult<T>>() {}.type)

    /**
     * Null values are dropped and the rest are URL-encoded. For example, a to 1 and b to null
     * gives ?a=1, and with no pairs left the string is just ?.
     */
    fun query(params: Array<out Pair<String, Any?>>): String =
        params.filter { it.second != null }.joinToString("&", prefix = "?") { (k, v) ->
            k + "=" + URLEncoder.encode(v.toString(), "UTF-8")
        }

    fun <T> request(path: String, body: String?, type: Type): BaseResult<T> = try {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 10000
        if (body != null) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // toByteArray encodes as UTF-8, which matches the declared charset.
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        if (conn.responseCode != HttpURLConnection.HTTP_OK) {
            BaseResult(false, conn.responseCode, "HTTP ${conn.responseCode}")
        } else {
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            // Gson returns null for an empty body, and that becomes a failed result with code 0.
            GsonUtil.gson.fromJson<BaseResult<T>>(text, type) ?: BaseResult(false, message = "empty body")
        }
    } catch (e: Exception) {
        BaseResult(false, -1, e.message ?: e.javaClass.simpleName)
    }
}
