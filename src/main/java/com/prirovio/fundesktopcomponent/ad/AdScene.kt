/*
 * Enumerates the ad placements, each tied to a fixed lowercase string held in value.
 */
package com.prirovio.fundesktopcomponent.ad

/**
 * 广告场景枚举
 */
enum class AdScene(val value: String) {
    SPLASH("splash"),
    WALLPAPER_INTERSTITIAL("wallpaper_interstitial"),
    WALLPAPER_FULL_SCREEN("wallpaper_full_screen"),
    COMPONENT_INTERSTITIAL("component_interstitial"),
    COMPONENT_FULL_SCREEN("component_full_screen"),
    MINE_INTERSTITIAL("mine_interstitial"),
    MINE_FULL_SCREEN("mine_full_screen"),
    NEW_USER_AD("new_user_ad"),
    /**
     * The three list placements use values ending in information_flow, which differ from their
     * constant names.
     */
    WALLPAPER_LIST_AD("wallpaper_list_information_flow"),
    COMPONENT_LIST_AD("component_list_information_flow"),
    MINE_BOTTOM_LIST_AD("mine_bottom_information_flow"),
    WALLPAPER_DETAILS_DRAW("wallpaper_details_draw");
}
