/*
 * Robolectric tests for the theme apply activity. They check which tabs show, the fragment order
 * in the ViewPager2, tab clicks that move the pager, and bad extras that close the page with a
 * toast. The companion helpers are shared by the other tests in this package. theme reads a sample
 * theme by id from catalog 301 through HomePageDataSource. launch opens the page through
 * ThemeApplyActivity.start, so the intent is built the same way as in the app. Each test starts
 * the stub server before it runs.
 */
package com.prirovio.fundesktopcomponent.theme.apply

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.theme.apply.fragment.ThemeApplyIconFragment
import com.prirovio.fundesktopcomponent.theme.apply.fragment.ThemeApplyWallpaperFragment
import com.prirovio.fundesktopcomponent.theme.apply.fragment.ThemeApplyWidgetFragment
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** 主题应用页的标签与页面 */
@RunWith(RobolectricTestRunner::class)
class ThemeApplyTest {

    companion object {
        /** 取样例数据中的主题（目录 301） */
        fun theme(id: String): ThemeBean =
            HomePageDataSource.getThemeList("301", 1, 20, "", "theme_template").result!!.records!!.first { it.id == id }

        /** 经 ThemeApplyActivity.start 发出的 Intent 启动应用页 */
        fun launch(bean: ThemeBean): ThemeApplyActivity {
            // A bare activity serves only as the context for start. Its recorded next started
            // activity is the apply intent.
            val from = Robolectric.buildActivity(Activity::class.java).setup().get()
            ThemeApplyActivity.start(from, bean)
            val intent = shadowOf(from).nextStartedActivity
            val activity = Robolectric.buildActivity(ThemeApplyActivity::class.java, intent).setup().get()
            // Idling the main looper runs the posted work, such as pager and tab setup, before the
            // test reads any views.
            shadowOf(Looper.getMainLooper()).idle()
            return activity
        }
    }

    @Before
    fun setUp() {
        // Every test here needs the stub server running before it reads theme data or launches the
        // page.
        TestSupport.startServer()
    }

    @Test
    fun allThreeListsShowThreeTabsInOrderAndTabsMoveThePager() {
        val activity = launch(theme("t01"))
        val pager = activity.requireViewById<ViewPager2>(R.id.view_pager)
        val adapter = pager.adapter as ThemeApplyPagerAdapter
        assertEquals(
            listOf(ThemeApplyWallpaperFragment::class, ThemeApplyWidgetFragment::class, ThemeApplyIconFragment::class),
            (0 until adapter.itemCount).map { adapter.createFragment(it)::class }
        )
        listOf(R.id.tab_wallpaper, R.id.tab_widget, R.id.tab_icon).forEach {
            assertEquals(View.VISIBLE, activity.requireViewById<View>(it).visibility)
        }
        // The title shows the name that sample theme t01 carries.
        assertEquals("星河漫游", activity.requireViewById<TextView>(R.id.title_tv).text.toString())

        activity.requireViewById<View>(R.id.tab_icon).performClick()
        // The pager move is posted, so the looper must idle before currentItem is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, pager.currentItem)
        activity.requireViewById<View>(R.id.tab_widget).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, pager.currentItem)
        // The selected tab is marked by the main_black text colour.
        assertEquals(activity.getColor(R.color.main_black), activity.requireViewById<TextView>(R.id.tab_widget).currentTextColor)
    }

    @Test
    fun themeWithoutWallpapersStartsOnWidgets() {
        // Sample theme t02 has no wallpapers. Its wallpaper tab is hidden and the pages shift, so
        // position 0 holds the widget fragment and the widget tab starts selected.
        val activity = launch(theme("t02"))
        val pager = activity.requireViewById<ViewPager2>(R.id.view_pager)
        assertEquals(View.GONE, activity.requireViewById<View>(R.id.tab_wallpaper).visibility)
        assertEquals(0, pager.currentItem)
        assertTrue((pager.adapter as ThemeApplyPagerAdapter).createFragment(0) is ThemeApplyWidgetFragment)
        assertEquals(activity.getColor(R.color.main_black), activity.requireViewById<TextView>(R.id.tab_widget).currentTextColor)
    }

    @Test
    fun missingMalformedOrEmptyThemeClosesWithToast() {
        // There are three cases: no extra, unparseable JSON, and valid JSON whose only list is
        // empty. The first two share one message and the last has its own.
        val cases = listOf(
            Intent() to "主题信息异常",
            Intent().putExtra(ThemeApplyActivity.EXTRA_THEME_BEAN_JSON, "{not json") to "主题信息异常",
            Intent().putExtra(ThemeApplyActivity.EXTRA_THEME_BEAN_JSON, "{\"id\":\"x\",\"wallpaperList\":[]}") to "暂无可应用内容"
        )
        for ((extras, message) in cases) {
            // The intent is built by hand rather than through start, so that missing or bad extras
            // can be injected. putExtras copies over the case's extras.
            val intent = Intent(RuntimeEnvironment.getApplication(), ThemeApplyActivity::class.java)
                .putExtras(extras)
            val activity = Robolectric.buildActivity(ThemeApplyActivity::class.java, intent).setup().get()
            // The page must finish during setup itself and leave its toast as the latest one.
            assertTrue(activity.isFinishing)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
        }
    }
}
