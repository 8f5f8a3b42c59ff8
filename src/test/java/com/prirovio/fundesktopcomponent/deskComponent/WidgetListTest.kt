/*
 * Drives the widget tab of the home activity against the stub server. It covers the category rows
 * and their grids, the ad rows inserted mid-list and at the end, opening a widget's page, and the
 * retry after a failed load. openWidgetTab is the common start, and texts, find and gridOf walk
 * the view tree to read what is on screen.
 */
package com.prirovio.fundesktopcomponent.deskComponent

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.deskComponent.view.WidgetCustomActivity
import com.prirovio.fundesktopcomponent.homepage.MainActivity
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The 组件 tab from the launcher. Tall screen so every row is laid out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h2400dp")
class WidgetListTest {

    private fun openWidgetTab(): Pair<MainActivity, RecyclerView> {
        val activity = TestSupport.launchHome()
        activity.selectTab(1)
        // The tab's fragment is found by its tag "widget", and its view holds the category list
        // rv_content.
        val rv = activity.supportFragmentManager.findFragmentByTag("widget")!!.requireView()
            .findViewById<RecyclerView>(R.id.rv_content)
        // Waiting for all four category titles ensures the list has loaded before any test reads
        // it; the wait fails after 10 s.
        TestSupport.idleUntil(10_000, "categories shown") { texts(rv).containsAll(listOf("时钟", "日历", "相册", "节日")) }
        return activity to rv
    }

    @Test
    fun categoriesShowTheirWidgetsWith2x4TakingTwoSpans() {
        val (_, rv) = openWidgetTab()
        assertTrue(texts(rv).containsAll(listOf("星空时钟", "数字时钟", "翻页时钟", "月历", "节日倒数")))
        val clock = gridOf(rv, "时钟")
        // The clock category has three widgets: two small cells of equal width, then a third whose
        // width must be about twice a small one, within 0.05, because its 2x4 size spans two
        // columns.
        assertEquals(3, clock.childCount)
        val small = clock.getChildAt(0).width
        assertTrue(small > 0)
        assertEquals(small, clock.getChildAt(1).width)
        assertEquals(2.0, clock.getChildAt(2).width / small.toDouble(), 0.05) // 翻页时钟 clock_2x4
    }

    @Test
    fun midAndEndAdRowsFillAndClosingOneRemovesIt() {
        val (_, rv) = openWidgetTab()
        TestSupport.idleUntil(10_000, "two ad rows filled") { texts(rv).count { it == "广告" } == 2 }
        // 4 categories: 时钟, 日历, mid ad, 相册, 节日, end ad
        assertEquals(6, rv.adapter!!.itemCount)
        assertTrue(texts(rv.findViewHolderForAdapterPosition(2)!!.itemView).contains("广告"))
        assertTrue(texts(rv.findViewHolderForAdapterPosition(5)!!.itemView).contains("广告"))
        // Filling the ad rows must also send the pa-component-list impression to the server.
        TestSupport.idleUntil(what = "impression reported") { "pa-component-list" in ApiStubServer.start().adReports }

        // Tapping the close text on the mid ad row at position 2 must drop that row, leaving 5
        // items.
        find(rv.findViewHolderForAdapterPosition(2)!!.itemView, "关闭")!!.performClick()
        TestSupport.idleUntil(what = "mid ad row removed") { rv.adapter!!.itemCount == 5 }
        TestSupport.idleUntil { texts(rv).count { it == "广告" } == 1 }
        // After the removal the rows shift: 日历 stays at position 1 and 相册 moves up from 3 to 2.
        assertEquals(listOf("日历"), texts(rv.findViewHolderForAdapterPosition(1)!!.itemView).take(1))
        assertEquals(listOf("相册"), texts(rv.findViewHolderForAdapterPosition(2)!!.itemView).take(1))
    }

    @Test
    fun tappingAWidgetOpensTheWidgetPageOnIt() {
        val (activity, rv) = openWidgetTab()
        // Child 2 of the clock grid is the third widget, the 2x4 one.
        gridOf(rv, "时钟").getChildAt(2).performClick()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WidgetCustomActivity::class.java.name, intent.component!!.className)
        assertEquals("时钟", intent.getStringExtra("titleName"))
        // The started intent carries the category title, the tapped index and the category's whole
        // widget list in order.
        assertEquals(2, intent.getIntExtra("currentPosition", -1))
        val widgets = intent.getParcelableArrayListExtra<WidgetsBean>("widgetList")!!
        assertEquals(listOf("k11", "k12", "k13"), widgets.map { it.id })

        val page = Robolectric.buildActivity(WidgetCustomActivity::class.java, intent).setup().get()
        TestSupport.idleUntil(what = "current page shown") { "翻页时钟" in texts(page.binding.viewPager) }
        assertEquals("时钟", page.binding.titleTv.text.toString())
        assertEquals(2, page.binding.viewPager.currentItem)
        // Only the current page's text is visible inside the pager, so the list is exactly the
        // tapped widget's name.
        assertEquals(listOf("翻页时钟"), texts(page.binding.viewPager))
    }

    @Test
    fun failedLoadShowsRetryWhichLoadsTheCategories() {
        val server = TestSupport.startServer()
        // Marking the categories path as failing makes the first load fail, which shows error_tv.
        server.failingPaths += "api/widgets/categories"
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.selectTab(1)
        val root = activity.supportFragmentManager.findFragmentByTag("widget")!!.requireView()
        val error = root.findViewById<View>(R.id.error_tv)
        TestSupport.idleUntil(what = "error view") { error.isShown }

        server.failingPaths.clear()
        // With the path cleared, tapping the error view retries the load, and afterwards the error
        // view must be hidden.
        error.performClick()
        val rv = root.findViewById<RecyclerView>(R.id.rv_content)
        TestSupport.idleUntil(10_000, "categories after retry") { "时钟" in texts(rv) }
        assertTrue(!error.isShown)
    }

    /** The inner grid of the category row titled [title]. */
    private fun gridOf(rv: RecyclerView, title: String): RecyclerView =
        (0 until rv.childCount).map { rv.getChildAt(it) }
            .first { (it.findViewById<TextView>(R.id.title_tv))?.text == title }
            .findViewById(R.id.recycler_view)

    private fun find(view: View, text: String): View? = when {
        // Unlike texts, find ignores visibility and returns the first matching TextView in
        // depth-first order.
        view is TextView && view.text == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }

    private fun texts(view: View): List<String> = when {
        // A view that is not shown is skipped together with everything under it.
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
