/*
 * Forwards catalog and paged theme-list requests to HomePageDataSource with the arguments
 * unchanged and returns its BaseResult as is. It adds no caching and no error handling.
 */
package com.prirovio.fundesktopcomponent.theme

import com.prirovio.fundesktopcomponent.api.BaseResult
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.theme.bean.ThemeResult
import com.prirovio.fundesktopcomponent.wallpaper.bean.TitleBean

/** 主题数据：分类与分页主题列表（阻塞，须在 IO 线程） */
class ThemeRepository {
    fun fetchCatalogList(styleCode: String): BaseResult<TitleBean> = HomePageDataSource.getCatalogList(styleCode)

    fun fetchThemeList(catalogId: String, currentPage: Int, pageSize: Int, tenantCode: String, styleCode: String): BaseResult<ThemeResult> =
        HomePageDataSource.getThemeList(catalogId, currentPage, pageSize, tenantCode, styleCode)
}
