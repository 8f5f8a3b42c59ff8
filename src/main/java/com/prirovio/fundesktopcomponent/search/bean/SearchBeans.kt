/*
 * Plain data holders for search: a feature entry with its route, and a keyword config whose
 * accessors drop null lists and blank words.
 */
package com.prirovio.fundesktopcomponent.search.bean

/** 搜索功能项：jumpRoute 为 App 内路由，如 diyLunbo / diyGuangshan */
data class AppSearchFeature(
    val id: String? = null,
    val jumpRoute: String? = null,
    val featureName: String? = null,
    val description: String? = null
)

/** 搜索关键词配置：输入框轮播词与「大家都在搜」 */
class SearchKeywordConfig(
    val boxWordList: List<String>? = null,
    val everyoneWordList: List<String>? = null
) {
    fun boxWords(): List<String> = boxWordList.orEmpty().filter { it.isNotBlank() }

    fun everyoneWords(): List<String> = everyoneWordList.orEmpty().filter { it.isNotBlank() }
}
