// Stand-in for the app's backend API server, which can't be had here: a small JDK HttpServer over its own sample data
// (stub-data.json) and placeholder files (files/), used by the tests and the start command.
package com.prirovio.fundesktopcomponent.stubserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * 后端接口替身：目录、分页、搜索、广告位、关键词、教程视频、登录（普通替身）、会员（总是非会员，测试可设 [vipUserIds]），
 * 并记录事件 / 广告上报 / 收藏 / 登录。JSON 中的 "{base}" 换成本服务地址。
 */
class ApiStubServer private constructor(val port: Int) {
    private val eventList = CopyOnWriteArrayList<Map<String, Any?>>()
    private val adReportList = CopyOnWriteArrayList<String>()
    private val favoriteList = CopyOnWriteArrayList<Map<String, Any?>>()
    private val loginList = CopyOnWriteArrayList<Map<String, Any?>>()
    val events: List<Map<String, Any?>> get() = eventList
    val adReports: List<String> get() = adReportList
    val favorites: List<Map<String, Any?>> get() = favoriteList
    val logins: List<Map<String, Any?>> get() = loginList
    val vipUserIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val failingPaths: MutableSet<String> = ConcurrentHashMap.newKeySet()
    val baseUrl = "http://localhost:$port/"

    private val favoriteIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val gson = Gson()
    private val data: JsonObject = javaClass.classLoader.getResourceAsStream("stub-data.json")!!
        .reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    private val catalogs = data.getAsJsonArray("catalogs").map { it.asJsonObject }
    private val wallpapersByCatalog = data.getAsJsonObject("wallpapers").entrySet().associate { (k, v) -> k to v.asJsonArray.toList() }
    private val allWallpapers = (wallpapersByCatalog.values.flatten() + data.getAsJsonArray("themeWallpapers")).byId()
    private val categoryWidgets = data.getAsJsonArray("widgetCategories").flatMap { it.asJsonObject.getAsJsonArray("childrenList") }
    private val allWidgets = (categoryWidgets + data.getAsJsonArray("themeWidgets")).byId()
    private val icons = data.getAsJsonArray("icons").byId()

    /** 主题里的 wallpaperIds / desktopIds / iconIds 换成对应的对象列表；id 不存在时启动即报错 */
    private val themesByCatalog = data.getAsJsonObject("themes").entrySet().associate { (k, v) ->
        k to v.asJsonArray.map { e ->
            e.asJsonObject.deepCopy().apply {
                for ((ids, list, pool) in listOf(Triple("wallpaperIds", "wallpaperList", allWallpapers),
                    Triple("desktopIds", "desktopList", allWidgets), Triple("iconIds", "iconList", icons))) {
                    val resolved = JsonArray()
                    remove(ids)?.asJsonArray?.forEach { id -> resolved.add(checkNotNull(pool[id.asString]) { "stub-data: no $ids ${id.asString}" }) }
                    add(list, resolved)
                }
            }
        }
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
        executor = Executors.newCachedThreadPool { r -> Thread(r, "api-stub").apply { isDaemon = true } }
        createContext("/") { ex -> handle(ex) }
        start()
    }

    /** 清空记录、failingPaths 与 vipUserIds */
    fun reset() {
        listOf(eventList, adReportList, favoriteList, loginList, vipUserIds, failingPaths, favoriteIds).forEach { it.clear() }
    }

    private class ApiError(val code: Int, message: String) : Exception(message)

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimStart('/')
            if (path in failingPaths) return send(ex, 500, "text/plain", "stub failure".toByteArray())
            if (path.startsWith("files/")) return serveFile(ex, path.removePrefix("files/"))
            val q = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val body: Map<String, Any?> = if (ex.requestMethod == "POST") {
                @Suppress("UNCHECKED_CAST")
                gson.fromJson(ex.requestBody.reader(Charsets.UTF_8).readText(), Map::class.java) as Map<String, Any?>? ?: emptyMap()
            } else emptyMap()
            val envelope = JsonObject()
            try {
                envelope.add("result", gson.toJsonTree(route(ex.requestMethod, path, q, body) ?: return send(ex, 404, "text/plain", "no route".toByteArray())))
                envelope.addProperty("success", true)
                envelope.addProperty("code", 200)
                envelope.addProperty("message", "")
            } catch (e: ApiError) {
                envelope.addProperty("success", false)
                envelope.addProperty("code", e.code)
                envelope.addProperty("message", e.message)
            }
            send(ex, 200, "application/json; charset=utf-8", envelope.toString().replace("{base}", baseUrl).toByteArray())
        } catch (e: Exception) {
            send(ex, 500, "text/plain", e.toString().toByteArray())
        } finally {
            ex.close()
        }
    }

    /** 返回接口结果（null 为无此接口）；参数或数据不对时抛 [ApiError] */
    private fun route(method: String, path: String, q: Map<String, String>, body: Map<String, Any?>): Any? = when ("$method $path") {
        "GET api/catalogs" -> {
            val style = q.need("styleCode")
            mapOf("childrenList" to catalogs.filter { it.str("styleCode") == style }.map { mapOf("id" to it.str("id"), "name" to it.str("name")) })
        }
        "GET api/wallpapers" -> page(wallpapersByCatalog[catalog(q.need("catalogId"), null).str("id")].orEmpty().map(::withCollect), q)
        "GET api/themes" -> {
            val id = catalog(q.need("catalogId"), q["styleCode"]?.takeIf { it.isNotBlank() } ?: "theme_template").str("id")
            page(themesByCatalog[id].orEmpty().map { t ->
                t.asJsonObject.deepCopy().apply { add("wallpaperList", JsonArray().also { a -> getAsJsonArray("wallpaperList").forEach { a.add(withCollect(it)) } }) }
            }, q)
        }
        "GET api/widgets/categories" -> data.getAsJsonArray("widgetCategories")
        "GET api/widgets/detail" -> q.need("id").let { id ->
            allWidgets[id] ?: allWidgets.values.firstOrNull { it.str("resId") == id } ?: throw ApiError(404, "组件不存在")
        }
        "GET api/search" -> {
            val keyword = q.need("keyword").trim()
            val (list, nameField) = when (val type = q.need("type")) {
                "FEATURE" -> data.getAsJsonArray("features").toList() to "featureName"
                "DYNAMIC", "STATIC" -> catalogs.filter { it.str("styleCode") == (if (type == "DYNAMIC") "dynamic_wallpaper" else "static_wallpaper") }
                    .flatMap { wallpapersByCatalog[it.str("id")].orEmpty() }.distinctBy { it.str("id") }.map(::withCollect) to "name"
                "DESKTOP" -> categoryWidgets.distinctBy { it.str("id") } to "name"
                else -> throw ApiError(400, "未知搜索类型 $type")
            }
            page(list.filter { it.str(nameField).orEmpty().contains(keyword, ignoreCase = true) }, q)
        }
        "GET api/search/keywords" -> data.getAsJsonObject("keywordConfig")
        "GET api/ads/placement" -> q.need("scene").let { data.getAsJsonObject("placements").get(it) ?: throw ApiError(404, "广告位不存在: $it") }
        "GET api/videos" -> q.need("code").let { code -> data.getAsJsonArray("videos").filter { it.str("code") == code } }
        "POST api/ads/report" -> { adReportList.add(body.need("placementAdId")); JsonNull.INSTANCE }
        "POST api/events" -> { body.need("eventCode"); eventList.add(body); JsonNull.INSTANCE }
        "POST api/favorite" -> {
            val id = body.need("id")
            if (id !in allWallpapers) throw ApiError(404, "壁纸不存在")
            if (body["collect"] == true) favoriteIds.add(id) else favoriteIds.remove(id)
            favoriteList.add(body)
            JsonNull.INSTANCE
        }
        "POST api/login" -> {
            val mobile = body["mobile"]?.toString().orEmpty().trim()
            if (mobile.isEmpty() || body["code"]?.toString().isNullOrBlank()) throw ApiError(400, "请输入手机号和验证码")
            loginList.add(body)
            user("u$mobile", mobile) + ("token" to UUID.randomUUID().toString()) + ("nickName" to "用户" + mobile.takeLast(4))
        }
        "GET api/member" -> q.need("userId").let { id ->
            user(id, loginList.lastOrNull { "u" + it["mobile"]?.toString()?.trim() == id }?.get("mobile")?.toString())
        }
        else -> null
    }

    private fun user(userId: String, mobile: String?) =
        mapOf("userId" to userId, "mobile" to mobile, "memberStatus" to if (userId in vipUserIds) 2 else 0)

    private fun catalog(id: String, styleCode: String?) = catalogs.firstOrNull { it.str("id") == id }
        ?.takeIf { c -> if (styleCode != null) c.str("styleCode") == styleCode else c.str("styleCode") != "theme_template" }
        ?: throw ApiError(404, "目录不存在: $id")

    /** 按 pageNum（从 1 起）/ pageSize 取一页；pages = ceil(total / pageSize) */
    private fun page(all: List<JsonElement>, q: Map<String, String>): Map<String, Any> {
        val pageNum = (q["pageNum"] ?: "1").toIntOrNull()?.takeIf { it >= 1 } ?: throw ApiError(400, "pageNum 无效")
        val pageSize = (q["pageSize"] ?: "20").toIntOrNull()?.takeIf { it >= 1 } ?: throw ApiError(400, "pageSize 无效")
        val from = ((pageNum - 1).toLong() * pageSize).coerceAtMost(all.size.toLong()).toInt()
        return mapOf("pageNum" to pageNum, "pages" to (all.size + pageSize - 1) / pageSize, "total" to all.size,
            "records" to all.subList(from, minOf(all.size, from + pageSize)))
    }

    private fun withCollect(w: JsonElement): JsonObject =
        w.asJsonObject.deepCopy().apply { addProperty("collect", str("id") in favoriteIds) }

    private fun serveFile(ex: HttpExchange, name: String) {
        val bytes = name.takeIf { it.matches(Regex("[\\w.-]+")) }
            ?.let { javaClass.classLoader.getResourceAsStream("files/$it")?.use { s -> s.readBytes() } }
            ?: return send(ex, 404, "text/plain", "no file".toByteArray())
        send(ex, 200, when (name.substringAfterLast('.')) { "png" -> "image/png"; "mp4" -> "video/mp4"; else -> "application/octet-stream" }, bytes)
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun Map<String, *>.need(key: String): String =
        this[key]?.toString()?.takeIf { it.isNotBlank() } ?: throw ApiError(400, "缺少参数 $key")

    private fun JsonElement.str(key: String): String? = asJsonObject.get(key)?.takeIf { !it.isJsonNull }?.asString

    private fun Iterable<JsonElement>.byId(): Map<String, JsonElement> = associateBy { it.str("id")!! }

    companion object {
        private var instance: ApiStubServer? = null

        /**
         * 启动（幂等）并返回正在运行的实例。另一个类加载器（如另一个 Robolectric 沙箱）里启动的实例占着端口时，
         * 先经由 System 属性里登记的停止动作把它停掉。
         */
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 18080): ApiStubServer {
            synchronized(this) {
                instance?.let { return it }
                val key = "ApiStubServer.stop.$port"
                (System.getProperties()[key] as? Runnable)?.run()
                return ApiStubServer(port).also { s ->
                    instance = s
                    System.getProperties()[key] = Runnable { synchronized(this) { s.server.stop(0); if (instance === s) instance = null } }
                }
            }
        }

        /** 单独运行：端口取 args[0]，默认 18080 */
        @JvmStatic
        fun main(args: Array<String>) {
            println("API stub server on " + start(args.firstOrNull()?.toIntOrNull() ?: 18080).baseUrl)
        }
    }
}
