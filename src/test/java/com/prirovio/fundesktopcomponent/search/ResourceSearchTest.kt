/*
 * SearchScreen opens the search screen as a user does: it launches home, taps its search entry,
 * builds the activity from the started intent and waits for the keyword config. Its search helper
 * types a word, taps search and waits until the view model reports a finished search.
 * ResourceSearchTest then checks the 全部 result sections, the tab switches and load-more, and that
 * each kind of result opens the right page with the right extras.
 */
package com.prirovio.fundesktopcomponent.search

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.databinding.ActivityResourceSearchBinding
import com.prirovio.fundesktopcomponent.deskComponent.view.WidgetCustomActivity
import com.prirovio.fundesktopcomponent.diy.DiyFeatureActivity
import com.prirovio.fundesktopcomponent.search.adapter.SearchKeywordAdapter
import com.prirovio.fundesktopcomponent.search.adapter.SearchResultAdapter.*
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import com.prirovio.fundesktopcomponent.wallpaper.WallpaperDetailActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The search screen reached from the home search entry, with helpers for the search tests. */
@RunWith(RobolectricTestRunner::class)
abstract class SearchScreen {
    protected lateinit var activity: ResourceSearchActivity
    protected lateinit var b: ActivityResourceSearchBinding
    /**
     * Each read fetches the current state from the activity's ResourceSearchViewModel, and that
     * value must be non-null.
     */
    protected val state get() = ViewModelProvider(activity)[ResourceSearchViewModel::class.java].state.value!!

    protected fun openSearch(keywordsFail: Boolean = false) {
        val home = TestSupport.launchHome()
        if (keywordsFail) ApiStubServer.start().failingPaths += "api/search/keywords"
        home.binding.tvSearch.performClick()
        activity = Robolectric.buildActivity(ResourceSearchActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The binding is attached to the content view's first child, the layout the activity
        // already inflated, rather than a new inflation.
        b = ActivityResourceSearchBinding.bind(activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))
        // The wait passes only once keywordConfig is set, which must also happen when its request
        // fails.
        TestSupport.idleUntil { ViewModelProvider(activity)[ResourceSearchViewModel::class.java].keywordConfig.value != null }
    }

    protected fun search(word: String) {
        b.etKeyword.setText(word)
        b.tvSearch.performClick()
        TestSupport.idleUntil { state.searched && !state.loading }
    }

    /** Every row of a list, created and bound by its adapter. */
    protected fun rows(rv: RecyclerView): List<RecyclerView.ViewHolder> {
        @Suppress("UNCHECKED_CAST") val a = rv.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Holders are created and bound straight from the adapter for every position, so rows
        // outside the laid-out area are included; they are never attached to the list.
        return (0 until a.itemCount).map { i -> a.createViewHolder(rv, a.getItemViewType(i)).also { a.bindViewHolder(it, i) } }
    }

    protected fun recent() = rows(b.rvRecent).map { (it as SearchKeywordAdapter.VH).binding.tvKeyword.text }

    protected fun started(): Intent = shadowOf(activity).nextStartedActivity
}

/** 全部 sections with "more" links, the tabs and load-more, and opening results. */
class ResourceSearchTest : SearchScreen() {
    @Test
    fun searchShowsSectionsTabsAndLoadsMore() {
        openSearch()
        search("星空")
        val headers = rows(b.rvResult).filterIsInstance<HeaderVH>()
        // Only the dynamic wallpaper section shows its more link.
        assertEquals(listOf("相关功能" to false, "动态壁纸" to true, "静态壁纸" to false, "组件" to false),
            headers.map { it.binding.tvSection.text.toString() to (it.binding.tvMore.visibility == View.VISIBLE) })
        // The 20 rows read as 3 feature, 9 dynamic wallpaper, 2 static and 2 widget rows plus the
        // 4 section headers.
        assertEquals(3 + 9 + 2 + 2 + 4, b.rvResult.adapter!!.itemCount)

        headers[1].binding.tvMore.performClick()
        TestSupport.idleUntil { state.tab == "DYNAMIC" && !state.loading }
        // The dynamic tab's first page holds 20 wallpapers.
        assertEquals(20, rows(b.rvResult).filterIsInstance<WallpaperVH>().size)
        // Scrolling far past the end triggers load-more; the second page brings the total to 40
        // with no repeated ids.
        b.rvResult.scrollBy(0, 100_000)
        TestSupport.idleUntil { state.dynamic.size == 40 && !state.loading }
        assertEquals(40, b.rvResult.adapter!!.itemCount)
        assertEquals(40, state.dynamic.map { it.id }.distinct().size)

        b.tabStatic.performClick()
        TestSupport.idleUntil { state.tab == "STATIC" && !state.loading }
        assertEquals(2, rows(b.rvResult).filterIsInstance<WallpaperVH>().size)
        b.tabDesktop.performClick()
        TestSupport.idleUntil { state.tab == "DESKTOP" && !state.loading }
        assertEquals(2, rows(b.rvResult).filterIsInstance<WidgetVH>().size)
    }

    @Test
    fun resultsOpenTheirPages() {
        openSearch()
        search("星空")
        val rows = rows(b.rvResult)
        rows.filterIsInstance<WallpaperVH>()[1].binding.imgView.performClick()
        started().let {
            assertEquals(WallpaperDetailActivity::class.java.name, it.component!!.className)
            // The detail page gets the whole dynamic result list, the tapped index 1 and
            // isHomePage false.
            assertFalse(it.getBooleanExtra("isHomePage", true))
            assertEquals(state.dynamic, it.getParcelableArrayListExtra<android.os.Parcelable>("currentWallpaperList"))
            assertEquals(1, it.getIntExtra("currentPosition", -1))
        }
        rows.filterIsInstance<WidgetVH>()[1].binding.root.performClick()
        started().let {
            assertEquals(WidgetCustomActivity::class.java.name, it.component!!.className)
            assertEquals(state.widgets, it.getParcelableArrayListExtra<android.os.Parcelable>("widgetList"))
            assertEquals(1, it.getIntExtra("currentPosition", -1))
            // Here the title is the tapped widget's own name.
            assertEquals(state.widgets[1].name, it.getStringExtra("titleName"))
        }
        val features = rows.filterIsInstance<FeatureVH>()
        features[0].binding.tvConfirm.performClick()
        val diy = Robolectric.buildActivity(DiyFeatureActivity::class.java, started()).setup().get()
        // The first feature opens DiyFeatureActivity, whose content is a single TextView holding
        // the text checked here.
        assertEquals("星空轮播\ndiyLunbo", (diy.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as TextView).text.toString())
        features[2].binding.tvConfirm.performClick()
        // The third feature only shows a toast.
        assertEquals("星空换肤暂未开放", ShadowToast.getTextOfLatestToast())
    }
}
