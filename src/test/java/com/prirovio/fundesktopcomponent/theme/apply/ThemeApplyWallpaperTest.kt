/*
 * Robolectric tests for the wallpaper tab of the apply page, one for each outcome of tapping "set"
 * on a row of sample theme t01. The outcomes are: code login and then the type dialog on result
 * 1100, the VIP page, a static write through WallpaperManager, the live-wallpaper picker,
 * wallpaper detail, and a toast for an unknown resType. The static case swaps in
 * RecordingWallpaperManager so the write can be inspected. Analytics events recorded by the stub
 * server are polled to confirm that a step finished. tapSet lays out the list so the row exists
 * before its button is clicked.
 */
package com.prirovio.fundesktopcomponent.theme.apply

import android.app.Activity
import android.app.Dialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.prirovio.fundesktopcomponent.R
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfo
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.homepage.login.view.CodeLoginDialogActivity
import com.prirovio.fundesktopcomponent.mine.OpenVipActivity
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import com.prirovio.fundesktopcomponent.theme.apply.ThemeApplyTest.Companion.launch
import com.prirovio.fundesktopcomponent.theme.apply.ThemeApplyTest.Companion.theme
import com.prirovio.fundesktopcomponent.util.GsonUtil
import com.prirovio.fundesktopcomponent.wallpaper.WallpaperDetailActivity
import com.prirovio.fundesktopcomponent.widget.LiveVideoWallpaperService
import com.prirovio.fundesktopcomponent.widget.SelectWallpaperTypeDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** 主题应用页「壁纸」标签（样例主题 t01：tw1 静态、tw2 动态、tw3 功能、tw4 会员） */
@RunWith(RobolectricTestRunner::class)
class ThemeApplyWallpaperTest {
    /**
     * Kept so tests can poll the events the stub server recorded.
     */
    private lateinit var server: ApiStubServer

    @Before
    fun setUp() {
        server = TestSupport.startServer()
    }

    /**
     * Polls until any recorded event map has an "eventCode" equal to code.
     */
    private fun awaitEvent(code: String) = TestSupport.idleUntil { server.events.any { it["eventCode"] == code } }

    private fun nextStarted(activity: Activity): Intent {
        // peek waits without consuming. nextStartedActivity then consumes the intent, so a later
        // call sees the following one.
        TestSupport.idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * A cached user makes the login check pass, so the tap goes on to its wallpaper-type branch.
     */
    private fun loggedIn() = UserInfoCache.saveCache(RuntimeEnvironment.getApplication(), UserInfo("u1", "13800000000"))

    /** 点击第 [position] 张壁纸的「设为壁纸」 */
    private fun tapSet(activity: Activity, position: Int) {
        val rv = activity.requireViewById<RecyclerView>(R.id.rv_wallpaper)
        val spec = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
        // Uses a tall fixed viewport so the tapped rows get laid out.
        // findViewHolderForAdapterPosition returns null for rows it has not bound.
        rv.measure(spec(1080), spec(4000))
        rv.layout(0, 0, 1080, 4000)
        rv.findViewHolderForAdapterPosition(position)!!.itemView.requireViewById<View>(R.id.btn_set).performClick()
        // Runs the work the click posted before the caller checks dialogs or intents.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun loggedOutTapGoesToCodeLoginAndAfter1100ToTheDialog() {
        val activity = launch(theme("t01"))
        tapSet(activity, 0)
        val loginIntent = nextStarted(activity)
        assertEquals(CodeLoginDialogActivity::class.java.name, loginIntent.component?.className)

        val login = Robolectric.buildActivity(CodeLoginDialogActivity::class.java, loginIntent).setup().get()
        login.requireViewById<View>(R.id.btn_login).performClick()
        // Login with an empty phone field stops at this toast.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast())
        login.requireViewById<EditText>(R.id.et_phone).setText("13800000000")
        login.requireViewById<EditText>(R.id.et_code).setText("1234")
        login.requireViewById<View>(R.id.btn_login).performClick()
        // The user id the test expects is "u" followed by the entered phone number.
        TestSupport.idleUntil { login.isFinishing }
        assertEquals(1100, shadowOf(login).resultCode)
        assertEquals("u13800000000", UserInfoCache.getCache(login)?.userId)

        // Robolectric does not pass the login activity's result back by itself, so receiveResult
        // hands code 1100 to the apply page.
        shadowOf(activity).receiveResult(loginIntent, 1100, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is SelectWallpaperTypeDialog)
    }

    @Test
    fun vipWallpaperForNonVipUserOpensVipPage() {
        // The user is logged in, and the test expects them to be treated as not VIP.
        loggedIn()
        val activity = launch(theme("t01"))
        tapSet(activity, 3)
        val intent = nextStarted(activity)
        assertEquals(OpenVipActivity::class.java.name, intent.component?.className)
        assertEquals("会员壁纸", intent.getStringExtra(OpenVipActivity.EXTRA_SOURCE))
    }

    @Test
    @Config(shadows = [RecordingWallpaperManager::class])
    fun staticWallpaperIsSetThroughWallpaperManager() {
        // calls lives in a companion object and outlives single tests, so it is emptied first.
        RecordingWallpaperManager.calls.clear()
        loggedIn()
        val activity = launch(theme("t01"))
        tapSet(activity, 0)
        val dialog = ShadowDialog.getLatestDialog() as SelectWallpaperTypeDialog
        dialog.requireViewById<View>(R.id.tv_lock).performClick()
        // The test waits for the success event before reading calls, so the write has already
        // happened.
        awaitEvent("theme_set_wallpaper_success")
        val (which, bytes) = RecordingWallpaperManager.calls.single()
        assertEquals(WallpaperManager.FLAG_LOCK, which)
        // The written bytes must match the test resource files/cover.png byte for byte.
        assertTrue(bytes.contentEquals(javaClass.classLoader!!.getResourceAsStream("files/cover.png")!!.readBytes()))
    }

    @Test
    fun liveWallpaperOpensThePickerForTheAppService() {
        loggedIn()
        val activity = launch(theme("t01"))
        tapSet(activity, 1)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(Dialog.BUTTON_POSITIVE).performClick()
        val intent = nextStarted(activity)
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.action)
        assertEquals(
            ComponentName(activity, LiveVideoWallpaperService::class.java),
            intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, ComponentName::class.java)
        )
        // The video file is expected to be non-empty by the time the picker intent is read.
        assertTrue(LiveVideoWallpaperService.videoFile(activity).length() > 0)
        awaitEvent("theme_set_wallpaper_success")
    }

    @Test
    fun functionWallpaperOpensDetailAndUnknownResTypeGetsToast() {
        loggedIn()
        val activity = launch(theme("t01"))
        tapSet(activity, 2)
        assertEquals(WallpaperDetailActivity::class.java.name, nextStarted(activity).component?.className)
        awaitEvent("click_theme_set_wallpaper")

        // Every "resType":3 in the serialised t01 becomes 9. Row 0 then expects the unknown-type
        // toast, so its type must be one of those replaced.
        val json = GsonUtil.gson.toJson(theme("t01")).replace("\"resType\":3", "\"resType\":9")
        val intent = Intent(activity, ThemeApplyActivity::class.java).putExtra(ThemeApplyActivity.EXTRA_THEME_BEAN_JSON, json)
        // The page is built straight from the edited JSON, bypassing theme lookup.
        val odd = Robolectric.buildActivity(ThemeApplyActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        tapSet(odd, 0)
        assertEquals("壁纸类型不存在", ShadowToast.getTextOfLatestToast())
    }
}
