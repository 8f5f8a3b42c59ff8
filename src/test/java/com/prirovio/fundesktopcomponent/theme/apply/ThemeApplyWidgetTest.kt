/*
 * Helpers shared by the apply-page tests, plus one test of the widget tab's install buttons.
 * stubThemes reads the themes of the first theme catalog. openApplyPage opens the page the same
 * way the detail page does and selects a tab. clickRow brings a row into view and clicks it or one
 * of its child views. The test picks rows by componentStyleCode: "jiewan" opens
 * JiewanCustomActivity, a style that WidgetConfig.widgetStyleMap maps to "2x2" opens
 * WidgetCustomActivity, and a blank code shows a toast and starts nothing.
 */
package com.prirovio.fundesktopcomponent.theme.apply

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.BuildConfig
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.deskComponent.bean.WidgetsBean
import com.prirovio.fundesktopcomponent.deskComponent.configure.WidgetConfig
import com.prirovio.fundesktopcomponent.deskComponent.view.WidgetCustomActivity
import com.prirovio.fundesktopcomponent.jiewan.view.JiewanCustomActivity
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The stub's themes of the first theme catalog. */
internal fun stubThemes(): List<ThemeBean> {
    // Starts the stub before any data source call.
    TestSupport.startServer()
    // Takes the first child of the "theme_template" catalog. The !! operators fail the test if the
    // stub returns none.
    val catalogId = HomePageDataSource.getCatalogList("theme_template").result!!.childrenList!!.first().id
    return HomePageDataSource.getThemeList(catalogId, 1, 20, BuildConfig.TENANT_CODE, "theme_template").result!!.records!!
}

/** Opens the apply page the way the detail page does (ThemeApplyActivity.start) and shows the tab with [tabId]. */
internal fun openApplyPage(theme: ThemeBean, tabId: Int): ThemeApplyActivity {
    val home = TestSupport.launchHome()
    ThemeApplyActivity.start(home, theme)
    // The apply page is built from the intent that start recorded on the home activity.
    val page = Robolectric.buildActivity(ThemeApplyActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    page.findViewById<View>(tabId).performClick()
    // Waits until either the widget list or the icon list exists, so one helper serves both tabs.
    TestSupport.idleUntil { page.findViewById<View?>(R.id.rv_widget) != null || page.findViewById<View?>(R.id.rv_icon) != null }
    return page
}

/** Scrolls [rv] to [position] and clicks the view [id] of that row. */
internal fun clickRow(rv: RecyclerView, position: Int, id: Int? = null) {
    rv.scrollToPosition(position)
    // scrollToPosition only schedules the scroll, so the test idles until the row is bound.
    TestSupport.idleUntil { rv.findViewHolderForAdapterPosition(position) != null }
    val row = rv.findViewHolderForAdapterPosition(position)!!.itemView
    (if (id == null) row else row.findViewById(id)).performClick()
}

@RunWith(RobolectricTestRunner::class)
class ThemeApplyWidgetTest {

    @Test
    fun jiewanAnd2x2WidgetsOpenTheirPagesAndBlankStyleToasts() {
        // Picks the first stub theme that has a "jiewan" widget.
        val theme = stubThemes().first { t -> t.desktopList.orEmpty().any { it.componentStyleCode == "jiewan" } }
        val widgets = theme.desktopList!!
        val page = openApplyPage(theme, R.id.tab_widget)
        val rv = page.findViewById<RecyclerView>(R.id.rv_widget)

        clickRow(rv, widgets.indexOfFirst { it.componentStyleCode == "jiewan" }, R.id.btn_install)
        assertEquals(JiewanCustomActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)

        val small = widgets.indexOfFirst { WidgetConfig.widgetStyleMap[it.componentStyleCode] == "2x2" }
        clickRow(rv, small, R.id.btn_install)
        val intent = shadowOf(page).nextStartedActivity
        assertEquals(WidgetCustomActivity::class.java.name, intent.component!!.className)
        // The "widgetList" extra must hold exactly the tapped widget, matched by id.
        assertEquals(widgets[small].id, intent.getParcelableArrayListExtra<WidgetsBean>("widgetList")!!.single().id)

        clickRow(rv, widgets.indexOfFirst { it.componentStyleCode.isNullOrBlank() }, R.id.btn_install)
        assertEquals("组件信息异常", ShadowToast.getTextOfLatestToast())
        // Null means the blank-style row started no activity.
        assertEquals(null, shadowOf(page).nextStartedActivity)
    }
}
