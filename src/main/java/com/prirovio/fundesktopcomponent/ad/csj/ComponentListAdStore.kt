/*
 * Fetches the component-list feed placement through fetchAdPlacement. That helper runs the
 * blocking request on the IO dispatcher and turns a failed reply into null after logging it.
 */
package com.prirovio.fundesktopcomponent.ad.csj

import com.prirovio.fundesktopcomponent.ad.AdScene
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.util.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 组件列表信息流广告位（[AdScene.COMPONENT_LIST_AD]） */
object ComponentListAdStore {

    suspend fun fetchPlacement(): AdPlacement? = fetchAdPlacement(AdScene.COMPONENT_LIST_AD)

    fun codeIdOf(p: AdPlacement?): String? = p?.codeId
}

/** 向服务端取某场景的广告位；失败为 null */
internal suspend fun fetchAdPlacement(scene: AdScene): AdPlacement? = withContext(Dispatchers.IO) {
    val res = HomePageDataSource.getAdPlacement(scene.value)
    if (!res.success) L.e("AdPlacement", "${scene.value} 获取失败: ${res.message}")
    // Yields null both on failure and on a successful reply that carries no result.
    res.result.takeIf { res.success }
}
