/*
 * Opens JiewanCustomActivity for a widget id against the stub server. A known id shows the
 * widget's name; an unknown id shows a failure toast and finishes the activity without filling the
 * name.
 */
package com.prirovio.fundesktopcomponent.jiewan

import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.jiewan.view.JiewanCustomActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

/** The jiewan widget page loads its widget from the API by id (resId jw01 = k41 节日倒数). */
@RunWith(RobolectricTestRunner::class)
class JiewanCustomActivityTest {

    private fun open(id: String): JiewanCustomActivity {
        TestSupport.startServer()
        // The server is started and reset before the activity is built, so the load made during
        // setup reaches it.
        val intent = JiewanCustomActivity.createIntent(RuntimeEnvironment.getApplication(), id)
        return Robolectric.buildActivity(JiewanCustomActivity::class.java, intent).setup().get()
    }

    @Test
    fun showsTheWidgetLoadedById() {
        val page = open("jw01")
        TestSupport.idleUntil(what = "widget name") { page.binding.nameTv.text.toString() == "节日倒数" }
    }

    @Test
    fun unknownIdToastsAndCloses() {
        val page = open("nope")
        TestSupport.idleUntil(what = "closed") { page.isFinishing }
        assertEquals("组件加载失败，请稍后重试", ShadowToast.getTextOfLatestToast())
        // The name stays empty, so no partial widget was bound before closing.
        assertTrue(page.binding.nameTv.text.isEmpty())
    }
}
