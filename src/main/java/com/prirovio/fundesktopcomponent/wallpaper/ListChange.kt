package com.prirovio.fundesktopcomponent.wallpaper

/** 列表最近一次变化，由 [WallpaperCatalogStoreViewModel] 记录 */
sealed class ListChange {
    object Idle : ListChange()

    /** 第一页或刷新：整表替换 */
    object Reset : ListChange()

    /** 下一页追加在 from 之后，共 count 条 */
    data class Appended(val from: Int, val count: Int) : ListChange()

    /** 单条更新（如收藏状态） */
    data class Updated(val index: Int) : ListChange()
}
