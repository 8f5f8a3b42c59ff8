/*
 * Turns a tapped search result into navigation. Wallpapers and widgets open their detail screens
 * with the whole result list plus the tapped position. Features either open the DIY editor or show
 * a toast.
 */
package com.prirovio.fundesktopcomponent.search

import android.app.Activity
import android.content.Intent
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.deskComponent.view.WidgetCustomActivity
import com.prirovio.fundesktopcomponent.diy.DiyFeatureActivity
import com.prirovio.fundesktopcomponent.search.bean.AppSearchFeature
import com.prirovio.fundesktopcomponent.wallpaper.WallpaperDetailActivity
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import com.prirovio.fundesktopcomponent.widget.MyToast

/** 搜索结果的跳转：壁纸详情、组件定制页与功能入口。 */
object ResourceSearchJumpHelper {

    /** 壁纸详情：展示搜索到的这一类壁纸，从点中的那张开始（不是首页分类列表，不续页） */
    fun openWallpaper(activity: Activity, list: ArrayList<WallpaperBean>, index: Int) {
        // The detail screen gets only this list and index, flagged as not coming from the home
        // page.
        activity.startActivity(
            Intent(activity, WallpaperDetailActivity::class.java)
                .putExtra("isHomePage", false)
                .putExtra("currentPosition", index)
                .putParcelableArrayListExtra("currentWallpaperList", list)
        )
    }

    /** 组件定制页：带上全部搜索到的组件，定位到点中的组件 */
    fun openWidget(activity: Activity, widget: WidgetsBean, all: List<WidgetsBean>) {
        // An empty list is replaced by the tapped widget alone. If indexOf cannot find the widget
        // it returns -1, and the position is clamped to 0.
        val list = ArrayList(all.ifEmpty { listOf(widget) })
        activity.startActivity(
            Intent(activity, WidgetCustomActivity::class.java)
                .putExtra("titleName", widget.name.ifEmpty { "组件" })
                .putExtra("currentPosition", list.indexOf(widget).coerceAtLeast(0))
                .putParcelableArrayListExtra("widgetList", list)
        )
    }

    /** 功能入口按 jumpRoute 打开：diyLunbo 轮播、diyGuangshan 光闪进入 DIY 编辑页，其他功能提示暂未开放 */
    fun openFeature(activity: Activity, feature: AppSearchFeature) {
        val name = feature.featureName.orEmpty().ifEmpty { "该功能" }
        // The route must match exactly. A null route becomes empty and falls into the toast
        // branch, which uses the feature name or its fallback.
        when (val route = feature.jumpRoute.orEmpty()) {
            "diyLunbo", "diyGuangshan" -> activity.startActivity(DiyFeatureActivity.createIntent(activity, name, route))
            else -> MyToast(activity, "${name}暂未开放").show()
        }
    }
}
