package com.prirovio.fundesktopcomponent.util

/** 壁纸列表滚动：0 隐藏悬浮提示语，1 显示 */
class EventBusNotifyEvent(val type: Int)

/** 壁纸收藏状态变化：type 3 静态 / 4 动态，position 为列表下标 */
class EventBusCollectNotifyEvent(val type: Int, val position: Int, val collect: Boolean, val id: String?)
