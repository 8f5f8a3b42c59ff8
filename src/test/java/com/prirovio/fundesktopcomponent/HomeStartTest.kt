/*
 * Launches the home screen with the stub server and checks, tab by tab, that the visible texts
 * include the expected data. Each wait fails after 10 s.
 */
package com.prirovio.fundesktopcomponent

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts from its launcher activity and its home tabs show the stub server's data. */
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {

    @Test
    fun homeTabsShowStubServerData() {
        val activity = TestSupport.launchHome()
        assertTrue(activity.application is FunDesktopComponent)
        val root = activity.binding.root
        // All three tab labels must be visible at once right after launch.
        assertTrue(shownTexts(root).containsAll(listOf("壁纸", "组件", "主题")))

        // 壁纸 → 动态: the dynamic_wallpaper catalogs as the title strip, and the first catalog's wallpapers
        TestSupport.idleUntil(10_000, "dynamic catalogs shown") {
            shownTexts(root).containsAll(listOf("热门动态", "风景", "动漫"))
        }

        activity.selectTab(1)
        TestSupport.idleUntil(10_000, "first widget category shown") { shownTexts(root).containsAll(listOf("时钟", "星空时钟")) }

        activity.selectTab(2)
        TestSupport.idleUntil(10_000, "theme catalogs and first themes shown") {
            shownTexts(root).containsAll(listOf("精选主题", "节日主题", "星河漫游"))
        }
        // The wallpaper tab's catalog name must vanish once tab 2 is selected, because shownTexts
        // skips views that are not shown.
        assertTrue("hidden tabs show nothing", "热门动态" !in shownTexts(root))
    }

    private fun shownTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        // Unlike the helper in AppStart, this one keeps blank texts; they do not affect the
        // containsAll checks.
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
