/*
 * Holds constants for the CSJ ad SDK: app identity and mediation flag.
 */
package com.prirovio.fundesktopcomponent.ad.csj

object CsjAdConfig {
    const val APP_ID = "YOUR_CSJ_APP_ID"
    const val APP_NAME = "星芒壁纸"

    /**
     * 是否启用聚合（中介）模式
     */
    const val USE_MEDIATION = true
}
