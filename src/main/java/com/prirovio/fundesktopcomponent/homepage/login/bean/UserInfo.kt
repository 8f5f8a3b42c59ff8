package com.prirovio.fundesktopcomponent.homepage.login.bean

/** 登录用户；memberStatus 2 为会员 */
class UserInfo(
    val userId: String? = null,
    val mobile: String? = null,
    val nickName: String? = null,
    val token: String? = null,
    var memberStatus: Int = 0
)
