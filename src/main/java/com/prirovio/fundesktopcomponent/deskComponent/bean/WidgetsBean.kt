/*
 * Widget model decoded by Gson and made Parcelable through GsonParcelable and gsonCreator, so
 * lists of it can travel in intent extras.
 */
package com.prirovio.fundesktopcomponent.deskComponent.bean

import com.prirovio.fundesktopcomponent.util.GsonParcelable
import com.prirovio.fundesktopcomponent.util.gsonCreator

/** 桌面组件；componentStyleCode 对应 WidgetConfig.widgetStyleMap 的尺寸，resId 为组件资源 id */
data class WidgetsBean(
    val id: String = "",
    val resId: String = "",
    val name: String = "",
    val coverUrl: String = "",
    val cornerUrl: String? = null,
    val componentStyleCode: String? = null,
    val userRange: Int = 1
) : GsonParcelable() {
    fun displayCoverUrl(): String = coverUrl

    /**
     * A numeric id maps to its value, and any other id uses the string hash. For example, "12"
     * gives 12 and "abc" gives its hashCode.
     */
    fun stableId(): Long = id.toLongOrNull() ?: id.hashCode().toLong()

    companion object {
        @JvmField val CREATOR = gsonCreator<WidgetsBean>()
    }
}
