/*
 * A Robolectric test that follows the 壁纸 list into WallpaperDetailActivity and checks its pager
 * against the stub server. The list's click callback opens the detail at data index 17. The
 * detail's WallpaperItemAdapter maps pager positions to data indexes, with -1 marking an ad page.
 * Ad impressions and favourites are read from the server's recorded adReports and favorites. The
 * favourite is then checked in WallpaperCatalogStoreViewModel, obtained from the list page's
 * parent fragment. listPage searches the fragment tree for the visible list page, and texts and
 * clickText walk the view tree to read or tap text.
 */
package com.prirovio.fundesktopcomponent.wallpaper

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import com.prirovio.fundesktopcomponent.wallpaper.adapter.WallpaperAdapter
import com.prirovio.fundesktopcomponent.wallpaper.adapter.WallpaperItemAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** 壁纸 list → detail at N, next page near the end, a Draw ad shown and closed, favourite synced to the list. */
@RunWith(RobolectricTestRunner::class)
class WallpaperDetailTest {

    @Test
    fun detailFromListPagesShowsDrawAdAndSyncsFavourite() {
        val home = TestSupport.launchHome()
        val server = ApiStubServer.start()
        // Waits up to 10000 ms for a resumed, visible list page whose adapter holds the first 20
        // wallpapers.
        TestSupport.idleUntil(10_000, "first catalog listed") { listPage(home.supportFragmentManager)?.let { rv(it).adapter?.itemCount } == 20 }
        val page = listPage(home.supportFragmentManager)!!
        (rv(page).adapter as WallpaperAdapter).onItemClickFunction!!.invoke(17)

        val detail = Robolectric.buildActivity(WallpaperDetailActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        val pager = detail.findViewById<ViewPager2>(R.id.view_pager)
        val adapter = pager.adapter as WallpaperItemAdapter
        // The pager opens at the position whose data index is 17.
        assertEquals(17, adapter.dataIndexAt(pager.currentItem))
        // The page for data index 17 shows "星空流光 18" in the stub data.
        TestSupport.idleUntil(what = "page shown") { "星空流光 18" in texts(detail.window.decorView) }

        // Opened 3 from the end of page 1: page 2 is appended, and a Draw ad goes after wallpaper 20 (index 19).
        TestSupport.idleUntil(what = "next page and Draw ad") { adapter.itemCount == 41 }
        // The ad follows data index 19, one position after it. With 40 wallpapers plus 1 ad the
        // adapter holds 41 items.
        val adPos = adapter.positionOfData(19) + 1
        assertEquals(-1, adapter.dataIndexAt(adPos))
        pager.setCurrentItem(adPos, false)
        // The impression counts as reported once the ad's id appears in the server's adReports.
        TestSupport.idleUntil(what = "impression reported") { "pa-wallpaper-draw" in server.adReports }
        // The favourite button is hidden on the ad page.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.tv_collect).visibility)
        clickText(detail.window.decorView, "关闭")
        // Closing the ad removes its page, which brings the count back to 40 with no -1 positions
        // left.
        TestSupport.idleUntil(what = "ad closed") { adapter.itemCount == 40 }
        assertTrue((0 until 40).none { adapter.dataIndexAt(it) == -1 })

        pager.setCurrentItem(adapter.positionOfData(17), false)
        detail.findViewById<View>(R.id.tv_collect).performClick()
        TestSupport.idleUntil(what = "favourite recorded") { server.favorites.isNotEmpty() }
        // The store comes from the list page's parent fragment, which is where the test expects
        // the favourite to appear.
        val store = ViewModelProvider(page.requireParentFragment())[WallpaperCatalogStoreViewModel::class.java]
        // Catalog "101" must now mark wallpaper 17 as collected.
        TestSupport.idleUntil(what = "list updated") { store.page("101").wallpaperList[17].collect }
        assertEquals("已收藏", detail.findViewById<TextView>(R.id.tv_collect).text.toString())
    }

    /**
     * Depth-first search that returns the first resumed, shown WallpaperListPageFragment. Any
     * other fragment is searched through its child fragment manager.
     */
    private fun listPage(fm: FragmentManager): Fragment? = fm.fragments.firstNotNullOfOrNull { f ->
        if (f is WallpaperListPageFragment && f.isResumed && f.view?.isShown == true) f else listPage(f.childFragmentManager)
    }

    private fun rv(f: Fragment): RecyclerView = f.requireView().findViewById(R.id.rv_content)

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Clicks the first shown TextView whose text matches exactly. any stops the search after that
     * click.
     */
    private fun clickText(v: View, text: String): Boolean = when (v) {
        is TextView -> (v.text.toString() == text && v.isShown).also { if (it) v.performClick() }
        is ViewGroup -> (0 until v.childCount).any { clickText(v.getChildAt(it), text) }
        else -> false
    }
}
