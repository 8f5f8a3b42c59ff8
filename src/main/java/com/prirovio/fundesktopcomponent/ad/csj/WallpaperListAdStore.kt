/*
 * Fetches the wallpaper-list feed placement via fetchAdPlacement. codeIdOf returns null for a
 * missing placement or code.
 */
package com.prirovio.fundesktopcomponent.ad.csj

import com.prirovio.fundesktopcomponent.ad.AdScene

/** 壁纸列表信息流广告位（[AdScene.WALLPAPER_LIST_AD]） */
object WallpaperListAdStore {

    suspend fun fetchPlacement(): AdPlacement? = fetchAdPlacement(AdScene.WALLPAPER_LIST_AD)

    fun codeIdOf(p: AdPlacement?): String? = p?.codeId
}
