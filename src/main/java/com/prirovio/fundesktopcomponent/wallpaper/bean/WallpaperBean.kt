/*
 * Wallpaper and page data travel between screens as Parcelables written as Gson JSON, next to the
 * plain catalog and tutorial video classes.
 */
package com.prirovio.fundesktopcomponent.wallpaper.bean

import com.prirovio.fundesktopcomponent.util.GsonParcelable
import com.prirovio.fundesktopcomponent.util.gsonCreator

/**
 * 壁纸。resType 3 静态图片 / 4 动态视频，resUrl 为原图或视频地址；userRange 2 为会员专享；
 * functionType 2–8 为功能壁纸（打开详情页），collect 为收藏状态。
 */
data class WallpaperBean(
    val id: String? = null,
    val name: String? = null,
    val coverUrl: String? = null,
    val coverPreviewUrl: String? = null,
    val resUrl: String? = null,
    val userRange: Int = 1,
    val signageText: String? = null,
    val functionType: Int = 1,
    val resType: Int = 3,
    var collect: Boolean = false
) : GsonParcelable() {
    /**
     * The preview cover is preferred here, then the full cover, then an empty string.
     */
    fun displayCoverUrl(): String = coverPreviewUrl ?: coverUrl ?: ""

    companion object {
        @JvmField val CREATOR = gsonCreator<WallpaperBean>()
    }
}

/** 某分类的一页壁纸 */
data class WallpaperResult(
    val pageNum: Int = 1,
    val pages: Int = 0,
    val total: Int = 0,
    val records: List<WallpaperBean>? = null
) : GsonParcelable() {
    companion object {
        /**
         * Same Gson-backed creator, for a whole page.
         */
        @JvmField val CREATOR = gsonCreator<WallpaperResult>()
    }
}

/** 分类列表 */
class TitleBean(val childrenList: List<TitleItem>? = null)

/** 分类：壁纸 / 主题分类只用 id、name；组件分类的 childrenList 为该分类下的组件 */
class TitleItem(
    val id: String = "",
    val name: String? = null,
    val childrenList: List<com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean>? = null
)

/** 教程视频 */
class SkinTeachVideo(val code: String? = null, val name: String? = null, val videoUrl: String? = null)
