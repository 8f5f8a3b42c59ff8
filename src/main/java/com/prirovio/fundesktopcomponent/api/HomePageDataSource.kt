/*
 * Maps each backend endpoint to one ApiClient call, with the result type chosen by the declared
 * return type. Reads go through get as query parameters. Writes such as login, favourites, events
 * and ad reports send a JSON map through post. None of these methods switch threads, so callers
 * wrap them in an IO context or scope, as the ad stores, WidgetListFragment and sendCodeClickEvent
 * do.
 */
package com.prirovio.fundesktopcomponent.api

import com.prirovio.fundesktopcomponent.ad.csj.AdPlacement
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfo
import com.prirovio.fundesktopcomponent.search.bean.AppSearchFeature
import com.prirovio.fundesktopcomponent.search.bean.SearchKeywordConfig
import com.prirovio.fundesktopcomponent.theme.bean.ThemeResult
import com.prirovio.fundesktopcomponent.wallpaper.bean.SkinTeachVideo
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleBean
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleItem
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperResult

/** 首页各业务接口（阻塞调用，须在 IO 线程） */
object HomePageDataSource {

    /**
     * Each call returns the decoded envelope unchanged, so success must be checked before using
     * result.
     */
    fun getCatalogList(styleCode: String): BaseResult<TitleBean> =
        ApiClient.get("api/catalogs", "styleCode" to styleCode)

    fun getWallpaperList(catalogId: String, pageNum: Int, pageSize: Int): BaseResult<WallpaperResult> =
        ApiClient.get("api/wallpapers", "catalogId" to catalogId, "pageNum" to pageNum, "pageSize" to pageSize)

    fun getThemeList(catalogId: String, pageNum: Int, pageSize: Int, tenantCode: String, styleCode: String): BaseResult<ThemeResult> =
        ApiClient.get(
            "api/themes", "catalogId" to catalogId, "pageNum" to pageNum, "pageSize" to pageSize,
            "tenantCode" to tenantCode, "styleCode" to styleCode
        )

    fun getWidgetCategories(): BaseResult<List<TitleItem>> = ApiClient.get("api/widgets/categories")

    fun getWidgetById(id: String): BaseResult<WidgetsBean> = ApiClient.get("api/widgets/detail", "id" to id)

    fun getAdPlacement(scene: String): BaseResult<AdPlacement> = ApiClient.get("api/ads/placement", "scene" to scene)

    /**
     * The body is the JSON object with a single placementAdId field. AdFinishReporter checks only
     * success and ignores any result.
     */
    fun reportAdFinish(placementAdId: String): BaseResult<Any> =
        ApiClient.post("api/ads/report", mapOf("placementAdId" to placementAdId))

    /**
     * The map is serialised as a flat JSON object of string fields, as built in
     * sendCodeClickEvent.
     */
    fun insertEvent(event: Map<String, String>): BaseResult<Any> = ApiClient.post("api/events", event)

    fun getVideosByCode(code: String): BaseResult<List<SkinTeachVideo>> = ApiClient.get("api/videos", "code" to code)

    fun getSearchKeywordConfig(): BaseResult<SearchKeywordConfig> = ApiClient.get("api/search/keywords")

    /**
     * All three search methods share one endpoint and differ only in the type parameter: FEATURE,
     * DESKTOP, or the caller-supplied type for wallpapers.
     */
    fun searchFeatures(keyword: String, pageNum: Int, pageSize: Int): BaseResult<PageResult<AppSearchFeature>> =
        ApiClient.get("api/search", "type" to "FEATURE", "keyword" to keyword, "pageNum" to pageNum, "pageSize" to pageSize)

    /** type 为 DYNAMIC 或 STATIC */
    fun searchWallpapers(type: String, keyword: String, pageNum: Int, pageSize: Int): BaseResult<PageResult<WallpaperBean>> =
        ApiClient.get("api/search", "type" to type, "keyword" to keyword, "pageNum" to pageNum, "pageSize" to pageSize)

    fun searchWidgets(keyword: String, pageNum: Int, pageSize: Int): BaseResult<PageResult<WidgetsBean>> =
        ApiClient.get("api/search", "type" to "DESKTOP", "keyword" to keyword, "pageNum" to pageNum, "pageSize" to pageSize)

    /**
     * The phone number and code travel in the POST body rather than the query string.
     */
    fun login(mobile: String, code: String): BaseResult<UserInfo> =
        ApiClient.post("api/login", mapOf("mobile" to mobile, "code" to code))

    fun getMemberShip(userId: String): BaseResult<UserInfo> = ApiClient.get("api/member", "userId" to userId)

    /**
     * collect is serialised as a JSON boolean, not a string.
     */
    fun collectWallpaper(id: String, collect: Boolean): BaseResult<Any> =
        ApiClient.post("api/favorite", mapOf("id" to id, "collect" to collect))
}
