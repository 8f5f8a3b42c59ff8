/*
 * Runs the home screen under Robolectric against the local stub backend and checks the wallpaper
 * catalogs by walking the fragment tree: the wallpaper fragment, then its catalog fragment for a
 * tab ("live" or "static"), then the page fragment tagged "f" plus the page index, whose
 * rv_content list is read. Loads and ad callbacks arrive on later main-loop turns, so each test
 * polls with TestSupport.idleUntil until a count or view state matches. start() returns the
 * running server, so the failing path one test sets is cleared by that test itself.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.homepage.MainActivity
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfo
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import com.prirovio.fundesktopcomponent.util.EventBusNotifyEvent
import com.prirovio.fundesktopcomponent.util.SharedPreferencesHelper
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** 壁纸标签：动态 / 静态栏目分页、刷新、错误重试、信息流广告与会员悬浮提示语。 */
@RunWith(RobolectricTestRunner::class)
class WallpaperListTest {
    private val server = ApiStubServer.start()

    private fun catalog(a: MainActivity, tab: String) =
        (a.supportFragmentManager.findFragmentByTag("wallpaper") as WallpapersFragment).childFragmentManager.findFragmentByTag(tab)!!

    private fun page(a: MainActivity, tab: String, index: Int = 0): View =
        catalog(a, tab).childFragmentManager.findFragmentByTag("f$index")!!.requireView()

    private fun list(a: MainActivity, tab: String = "live", index: Int = 0): RecyclerView =
        page(a, tab, index).findViewById(R.id.rv_content)

    /**
     * Returns -1 while any step of the lookup is missing (fragment not added, view not created, no
     * adapter), so idleUntil can poll from launch without the lookup throwing.
     */
    private fun count(a: MainActivity, tab: String = "live", index: Int = 0): Int =
        runCatching { list(a, tab, index).adapter!!.itemCount }.getOrDefault(-1)

    /**
     * Searches the tree depth-first, in child order, for a TextView whose text equals the string
     * exactly; gives null when the subtree holds none.
     */
    private fun View.withText(text: String): View? = when {
        this is TextView && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).withText(text) }
        else -> null
    }

    /** 下拉刷新：调用页面注册的监听（手势后的回弹动画在 Robolectric 里不结束） */
    private fun pullToRefresh(srl: SwipeRefreshLayout) =
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(srl) as SwipeRefreshLayout.OnRefreshListener).onRefresh()

    @Test
    fun liveCatalogPagesShowsAnAdRowAndRefreshes() {
        val a = TestSupport.launchHome()
        TestSupport.idleUntil { count(a) == 20 }
        val rv = list(a)
        val appBar = a.findViewById<View>(R.id.app_bar_layout)
        // Scrolls far past the end of the list to reach its last row and make the page load its
        // next page; the app bar collapses on the way.
        rv.scrollBy(0, 100_000)
        TestSupport.idleUntil(what = "app bar collapsed") { appBar.top < 0 }
        // 40 wallpapers of 热门动态 and one ad row after the 30th
        TestSupport.idleUntil { count(a) == 41 }
        TestSupport.idleUntil { rv.scrollToPosition(30); rv.withText("广告") != null }
        // "关闭" fires the ad's dislike callback, after which the app should drop the ad row, taking
        // the count from 41 back to 40.
        rv.withText("关闭")!!.performClick()
        TestSupport.idleUntil { count(a) == 40 && rv.withText("广告") == null }

        rv.scrollBy(0, -100_000)
        TestSupport.idleUntil(what = "app bar expanded") { appBar.top == 0 }
        pullToRefresh(page(a, "live").findViewById(R.id.refresh_layout))
        // A refresh reloads from the first page, so the 40 loaded rows give way to the first 20.
        TestSupport.idleUntil { count(a) == 20 }
    }

    @Test
    fun failedPageShowsErrorViewAndRetryRecovers() {
        val a = TestSupport.launchHome()
        TestSupport.idleUntil { count(a) == 20 }
        server.failingPaths += "api/wallpapers"
        // tapping the 风景 title opens its page, whose first load fails
        catalog(a, "live").requireView().findViewById<RecyclerView>(R.id.rv_title)
            .findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val error = { page(a, "live", 1).findViewById<View>(R.id.error_layout) }
        // runCatching covers the polls that run before page 1 has created its view, since
        // requireView throws until then.
        TestSupport.idleUntil { runCatching { error().visibility == View.VISIBLE }.getOrDefault(false) }
        assertEquals("数据加载失败，请稍后重试", ShadowToast.getTextOfLatestToast())

        server.failingPaths.clear()
        page(a, "live", 1).findViewById<View>(R.id.error_result_refresh_tv).performClick()
        TestSupport.idleUntil { count(a, "live", 1) == 4 && error().visibility == View.GONE }
        // the toast showed once, not on every later update
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun staticTabLoadsItsCatalogsAndTitleSwitchesPage() {
        val a = TestSupport.launchHome()
        a.findViewById<View>(R.id.tab_static).performClick()
        TestSupport.idleUntil { count(a, "static") == 5 }
        val titles = catalog(a, "static").requireView().findViewById<RecyclerView>(R.id.rv_title)
        titles.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestSupport.idleUntil { count(a, "static", 1) == 3 }
    }

    @Test
    fun floatHintFollowsScrollAndStaysHiddenAfterClose() {
        val a = TestSupport.launchHome()
        val hint = a.findViewById<View>(R.id.ll_float)
        TestSupport.idleUntil { count(a) == 20 }
        assertEquals(View.VISIBLE, hint.visibility)
        list(a).smoothScrollBy(0, 300)
        // Asserted with no idling after smoothScrollBy, so the hint has to hide as soon as the
        // scroll starts; it returns once the scroll settles.
        assertEquals(View.GONE, hint.visibility)
        TestSupport.idleUntil { hint.visibility == View.VISIBLE }

        // members never see it
        UserInfoCache.saveCache(a, UserInfo(memberStatus = 2))
        // Each post is checked with no idling, so the hint must update while post runs;
        // memberStatus 2 is also what the stub server returns for its VIP users.
        EventBus.getDefault().post(EventBusNotifyEvent(1))
        assertEquals(View.GONE, hint.visibility)
        UserInfoCache.saveCache(a, null)
        EventBus.getDefault().post(EventBusNotifyEvent(1))
        assertEquals(View.VISIBLE, hint.visibility)

        a.findViewById<View>(R.id.iv_float_close).performClick()
        // The stored flag keeps the hint hidden on later refreshes, even for a non-member.
        assertTrue(SharedPreferencesHelper(a).getBoolean("isCloseFloat"))
        EventBus.getDefault().post(EventBusNotifyEvent(1))
        assertEquals(View.GONE, hint.visibility)
    }
}
