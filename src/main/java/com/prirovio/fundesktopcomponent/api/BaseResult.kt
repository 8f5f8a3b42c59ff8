package com.prirovio.fundesktopcomponent.api

/** 接口统一返回：success 为 false 时 message 说明原因 */
class BaseResult<T>(
    val success: Boolean = false,
    val code: Int = 0,
    val message: String? = null,
    val result: T? = null
)

/** 分页结果：pageNum 从 1 开始，pages 为总页数 */
class PageResult<T>(
    val pageNum: Int = 1,
    val pages: Int = 0,
    val total: Int = 0,
    val records: List<T>? = null
)
