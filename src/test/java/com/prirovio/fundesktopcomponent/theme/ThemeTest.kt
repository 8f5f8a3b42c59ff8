/*
 * Robolectric tests for the theme tab of the home activity, run against the stub API server. The
 * first test covers the error view and retry, paging on scroll, pull-to-refresh, and a refresh
 * that fails while a later page is loading. The second follows a tap through the detail activity
 * to the apply activity. openThemeTab registers failing paths after launch but before the tab is
 * selected, so the tab's first requests already see them. Results are read by polling
 * TestSupport.idleUntil on adapter counts and visibility. The theme travels between activities as
 * a JSON extra, which the tests decode with GsonUtil to build their expectations.
 */
package com.prirovio.fundesktopcomponent.theme

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.homepage.MainActivity
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import com.prirovio.fundesktopcomponent.theme.apply.ThemeApplyActivity
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import com.prirovio.fundesktopcomponent.util.GlobalConstant
import com.prirovio.fundesktopcomponent.util.GsonUtil
import com.youth.banner.Banner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ThemeTest {

    /** Opens the launcher, then the 主题 tab; [failing] paths answer HTTP 500 from the start */
    private fun openThemeTab(vararg failing: String): Pair<MainActivity, View> {
        val home = TestSupport.launchHome()
        // Paths are added before selectTab(2), so the fragment's very first catalog and theme
        // requests are the ones that fail.
        ApiStubServer.start().failingPaths += failing
        home.selectTab(2)
        // The fragment is looked up by the tag "theme", and !! fails the test outright if it is
        // not attached.
        return home to home.supportFragmentManager.findFragmentByTag("theme")!!.requireView()
    }

    /**
     * Returns 0 when no adapter is attached yet, so count checks can run before any data arrives.
     */
    private fun RecyclerView.count() = adapter?.itemCount ?: 0

    /**
     * A RecyclerView positions rows only after measure and layout, so a fixed 480 by 800 viewport
     * gives scrollBy and findViewHolderForAdapterPosition real rows to work on.
     */
    private fun RecyclerView.layOut() {
        measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        layout(0, 0, 480, 800)
    }

    /** Categories + first page, next page at the bottom, refresh back to page 1, error view and retry */
    @Test
    fun themeListPagesRefreshesAndRecovers() {
        // Both list endpoints fail, so the first load ends on the error layout with an empty list.
        val (_, root) = openThemeTab("api/catalogs", "api/themes")
        val error = root.findViewById<View>(R.id.error_layout)
        val content = root.findViewById<RecyclerView>(R.id.rv_content)
        TestSupport.idleUntil { error.visibility == View.VISIBLE }
        assertEquals(0, content.count())

        // The failures are cleared before retry is tapped, so the retry request succeeds.
        ApiStubServer.start().failingPaths.clear()
        root.findViewById<View>(R.id.error_result_refresh_tv).performClick()
        TestSupport.idleUntil { content.count() > 0 }
        assertEquals(View.GONE, error.visibility)
        val category = root.findViewById<RecyclerView>(R.id.rv_category)
        assertEquals(View.VISIBLE, category.visibility)
        assertTrue(category.count() > 1)
        // The first load fills exactly one page, which requires the stub to hold at least
        // PAGE_SIZE themes.
        assertEquals(GlobalConstant.PAGE_SIZE, content.count())

        content.layOut()
        // 100000 px overshoots any list height and lands on the bottom row, which makes the list
        // request the next page.
        content.scrollBy(0, 100_000)
        TestSupport.idleUntil { content.count() > GlobalConstant.PAGE_SIZE }

        val refresh = root.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read by reflection. isRefreshing is set first, matching the state a pull
        // gesture leaves.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestSupport.idleUntil { !refresh.isRefreshing }
        // After a successful refresh the list is back to exactly one page, so a refresh replaces
        // the rows rather than appending to them.
        assertEquals(GlobalConstant.PAGE_SIZE, content.count())

        // A refresh that fails while the next page is still loading: that stale page never replaces the list
        content.scrollToPosition(0)
        content.layOut()
        content.scrollBy(0, 100_000)
        // The real-time wait keeps the next-page request outstanding while the refresh starts.
        Thread.sleep(1000)
        // Themes start failing only after the next-page request was sent, so only the refresh that
        // follows fails.
        ApiStubServer.start().failingPaths += "api/themes"
        refresh.isRefreshing = true
        (listener.get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        TestSupport.idleUntil { !refresh.isRefreshing }
        // A late appended page would give 2 × PAGE_SIZE rows, so exactly PAGE_SIZE shows the list
        // stayed as it was.
        assertEquals(GlobalConstant.PAGE_SIZE, content.count())
    }

    /** A tap opens the detail page; it shows banner, wallpapers, widgets, icons; apply opens the apply page */
    @Test
    fun themeDetailShowsThemeAndApplies() {
        val (home, root) = openThemeTab()
        val content = root.findViewById<RecyclerView>(R.id.rv_content)
        TestSupport.idleUntil { content.count() > 0 }
        content.layOut()
        // Row 0 is laid out first so its view holder exists. The click starts the detail page
        // through the home activity, where the intent is captured.
        content.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val detailIntent = shadowOf(home).nextStartedActivity
        assertEquals(ThemeDetailActivity::class.java.name, detailIntent.component!!.className)

        // Expectations come from the exact bean that was put in the extra, not from a separate
        // fetch.
        val bean = GsonUtil.gson.fromJson(detailIntent.getStringExtra(ThemeDetailActivity.EXTRA_THEME_BEAN_JSON), ThemeBean::class.java)
        // Robolectric records startActivity without launching anything, so the detail activity is
        // built by hand from the captured intent.
        val detail = Robolectric.buildActivity(ThemeDetailActivity::class.java, detailIntent).setup().get()
        assertEquals(bean.name, detail.findViewById<android.widget.TextView>(R.id.title_tv).text.toString())
        val banner = detail.findViewById<Banner<*, *>>(R.id.banner)
        // The banner always has at least one page. A null or empty previewList gives size 0, which
        // coerceAtLeast raises to 1.
        assertEquals(bean.previewList.orEmpty().size.coerceAtLeast(1), banner.realCount)
        listOf(R.id.rv_wallpaper to bean.wallpaperList, R.id.rv_widget to bean.desktopList, R.id.rv_icon to bean.iconList).forEach { (id, list) ->
            assertTrue(list.orEmpty().isNotEmpty())
            assertEquals(list.orEmpty().size, detail.findViewById<RecyclerView>(id).count())
        }

        detail.findViewById<View>(R.id.btn_apply).performClick()
        val applyIntent = shadowOf(detail).nextStartedActivity
        assertEquals(ThemeApplyActivity::class.java.name, applyIntent.component!!.className)
        val applied = GsonUtil.gson.fromJson(applyIntent.getStringExtra(ThemeApplyActivity.EXTRA_THEME_BEAN_JSON), ThemeBean::class.java)
        // The apply intent carries the same theme, compared by id.
        assertEquals(bean.id, applied.id)
    }
}
