/*
 * Shared compile-time constants.
 */
package com.prirovio.fundesktopcomponent.util

object GlobalConstant {
    /**
     * Page size for the wallpaper list requests.
     */
    const val PAGE_SIZE = 20
}
