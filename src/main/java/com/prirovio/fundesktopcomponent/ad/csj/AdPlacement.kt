package com.prirovio.fundesktopcomponent.ad.csj

/** 服务端下发的广告位：codeId 为穿山甲代码位，placementAdId 用于展示上报 */
class AdPlacement(val placementAdId: String? = null, val codeId: String? = null)
