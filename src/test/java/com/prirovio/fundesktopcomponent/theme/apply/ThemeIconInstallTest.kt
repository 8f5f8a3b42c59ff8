/*
 * Robolectric tests for the icon tab of the apply page, all run as a logged-in user. Selecting all
 * icons and installing them pins one shortcut per icon through ShortcutManager and marks the rows
 * as added. A manufacturer set with ShadowBuild plus an app op set to MODE_IGNORED brings up a
 * permission dialog instead. VIP icons send a user who is not VIP to the VIP page. The help link
 * plays the tutorial video in an ExplainTipDialog, or shows a toast once the video endpoint fails.
 * The stub server is reset after each test.
 */
package com.prirovio.fundesktopcomponent.theme.apply

import android.app.AppOpsManager
import android.content.pm.ShortcutManager
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfo
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.mine.OpenVipActivity
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import com.prirovio.fundesktopcomponent.theme.bean.ThemeBean
import com.prirovio.fundesktopcomponent.widget.ExplainTipDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ThemeIconInstallTest {
    /**
     * These are getters, so each use reads the current application and its shortcut service again.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val shortcuts get() = app.getSystemService(ShortcutManager::class.java)

    /**
     * Caches a user before each test so the install path gets past the login check.
     */
    @Before
    fun login() = UserInfoCache.saveCache(app, UserInfo(userId = "u-icons", mobile = "13800000000"))

    @After
    fun reset() = ApiStubServer.start().reset()

    /**
     * Picks a theme whose userRange is not 2, with at least two icons, none of which has userRange
     * 2.
     */
    private fun freeTheme() = stubThemes().first { t -> t.userRange != 2 && t.iconList.orEmpty().size >= 2 && t.iconList!!.all { it.userRange != 2 } }

    private fun selectAllAndInstall(theme: ThemeBean): ThemeApplyActivity {
        val page = openApplyPage(theme, R.id.tab_icon)
        // After select-all, the selected count must equal the number of icons in the theme.
        page.findViewById<View>(R.id.tv_select_action).performClick()
        assertEquals("${theme.iconList!!.size}", page.findViewById<TextView>(R.id.tv_selected_count).text.toString())
        page.findViewById<View>(R.id.btn_install_icons).performClick()
        return page
    }

    @Test
    fun installingFreeIconsPinsOneShortcutEachAndMarksThemAdded() {
        val theme = freeTheme()
        val icons = theme.iconList!!
        val page = selectAllAndInstall(theme)
        // Installing runs asynchronously, and the completion toast marks its end.
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == "添加完成" }

        // Ids and labels are compared as sets, so the order of pinning does not matter. There must
        // be exactly one shortcut per icon id.
        assertEquals(icons.map { it.id }.toSet(), shortcuts.pinnedShortcuts.map { it.id }.toSet())
        assertEquals(icons.map { it.name }.toSet(), shortcuts.pinnedShortcuts.map { it.shortLabel.toString() }.toSet())
        assertTrue(shortcuts.pinnedShortcuts.all { it.intent != null })
        assertEquals("${icons.size}", page.findViewById<TextView>(R.id.tv_added_count).text.toString())
        // After installing, the added count rises to the number of icons and the selection is
        // cleared.
        assertEquals("0", page.findViewById<TextView>(R.id.tv_selected_count).text.toString())
        val rv = page.findViewById<RecyclerView>(R.id.rv_icon)
        icons.indices.forEach { i ->
            clickRow(rv, i) // added rows can't be selected again
            assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<View>(R.id.tv_added).visibility)
        }
        // Tapping the added rows left the selection at 0.
        assertEquals("0", page.findViewById<TextView>(R.id.tv_selected_count).text.toString())
    }

    @Test
    fun xiaomiWithoutShortcutPermissionGetsThePermissionDialog() {
        // ShadowBuild sets the manufacturer, and AppOpsManager sets op 10017 to MODE_IGNORED for
        // this app's uid and package.
        ShadowBuild.setManufacturer("Xiaomi")
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(10017, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_IGNORED)
        selectAllAndInstall(freeTheme())
        TestSupport.idleUntil { ShadowDialog.getShownDialogs().any { it is AlertDialog } }
        // The dialog is shown instead of pinning anything.
        assertTrue(shortcuts.pinnedShortcuts.isEmpty())
    }

    @Test
    fun vipIconsForANonVipUserOpenTheVipPage() {
        // Picks any stub theme with at least one icon whose userRange is 2, for the cached user
        // who is not VIP.
        val page = selectAllAndInstall(stubThemes().first { t -> t.iconList.orEmpty().any { it.userRange == 2 } })
        TestSupport.idleUntil { shadowOf(page).peekNextStartedActivity() != null }
        assertEquals(OpenVipActivity::class.java.name, shadowOf(page).nextStartedActivity.component!!.className)
        // No shortcut is pinned before the VIP page opens.
        assertTrue(shortcuts.pinnedShortcuts.isEmpty())
    }

    @Test
    fun tutorialPlaysTheStubVideoAndAFailureToasts() {
        val page = openApplyPage(freeTheme(), R.id.tab_icon)
        val help = page.findViewById<View>(R.id.tv_icon_help)
        help.performClick()
        TestSupport.idleUntil { ShadowDialog.getShownDialogs().any { it is ExplainTipDialog } }
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<ExplainTipDialog>().single()
        // The expected URL comes from the same data source call the dialog uses.
        val expected = HomePageDataSource.getVideosByCode("icon_install_tutorial").result!!.first { it.code == "icon_install_tutorial" }.videoUrl
        // The shadow VideoView reports the URI that was set on it.
        assertEquals(expected, shadowOf(dialog.findViewById<VideoView>(R.id.video_view)).videoURIString)
        dialog.findViewById<View>(R.id.iv_close).performClick()

        // From here on the videos endpoint fails, so the second tap cannot load the tutorial.
        ApiStubServer.start().failingPaths += "api/videos"
        help.performClick()
        TestSupport.idleUntil { ShadowToast.getTextOfLatestToast() == "教程加载中，请稍后再试" }
    }
}
