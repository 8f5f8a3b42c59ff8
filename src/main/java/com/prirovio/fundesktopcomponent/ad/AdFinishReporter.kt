/*
 * Sends a fire-and-forget impression report on the application's IO scope. A failed result is only
 * logged, never retried.
 */
package com.prirovio.fundesktopcomponent.ad

import com.prirovio.fundesktopcomponent.FunDesktopComponent
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.util.L
import kotlinx.coroutines.launch

/** 广告素材真实展示后向服务端上报（后台执行，不阻塞主线程） */
object AdFinishReporter {

    fun report(placementAdId: String?) {
        // Null or blank ids are dropped here, so such placements never reach the server.
        if (placementAdId.isNullOrBlank()) return
        FunDesktopComponent.instance.appScope.launch {
            val res = HomePageDataSource.reportAdFinish(placementAdId)
            if (!res.success) L.e("AdFinishReporter", "上报失败 $placementAdId: ${res.message}")
        }
    }
}
