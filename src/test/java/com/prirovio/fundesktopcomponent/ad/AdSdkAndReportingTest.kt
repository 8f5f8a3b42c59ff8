/*
 * Checks, against the stub server, three things: launching home leaves the ad SDK ready; ad links
 * get their placeholders filled and user and tracking parameters appended; and a click event and
 * an ad impression are recorded by the server.
 */
package com.prirovio.fundesktopcomponent.ad

import android.net.Uri
import com.prirovio.fundesktopcomponent.TestSupport
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdSdk
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfo
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.stubserver.ApiStubServer
import com.prirovio.fundesktopcomponent.util.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ad SDK is ready after the app's start; ad links; events and impressions reach the API. */
@RunWith(RobolectricTestRunner::class)
class AdSdkAndReportingTest {

    @Test
    fun appStartMakesAdSdkReady() {
        TestSupport.launchHome()
        assertTrue(CsjAdSdk.isReady())
    }

    @Test
    fun adLinkGetsMacrosUserAndTrackParams() {
        val home = TestSupport.launchHome()
        // Caching a user makes the built link carry that user's mobile and isLogin 1.
        UserInfoCache.saveCache(home, UserInfo(userId = "u1", mobile = "13800000000"))
        val raw = "https://ad.example.com/land?from=feed&a={adId}&p={positionId}&m={materialId}&app={appCode}"
        // The placeholders {adId}, {positionId} and {materialId} take A1, P1 and M1, {appCode}
        // becomes starryWallpaper, and the existing from=feed parameter survives.
        val uri = Uri.parse(AdUrlBuilder.buildUrl(home, raw, "A1", "P1", "M1", "app_sess_0123"))

        val expected = mapOf(
            "from" to "feed", "a" to "A1", "p" to "P1", "m" to "M1", "app" to "starryWallpaper",
            "mobile" to "13800000000", "subSourceChannel" to Constant.subSourceChannel, "isLogin" to "1",
            "appVersion" to Constant.appVersion, "frontSessionId" to "app_sess_0123", "packageName" to home.packageName
        )
        // Each key is passed as the assertion message, so a failure names the parameter that
        // differs.
        expected.forEach { (k, v) -> assertEquals(k, v, uri.getQueryParameter(k)) }
        assertTrue(Constant.appVersion.isNotEmpty())
        // Empty and blank links come back unchanged, with no parameters added.
        assertEquals("", AdUrlBuilder.buildUrl(home, ""))
        assertEquals("  ", AdUrlBuilder.buildUrl(home, "  "))
    }

    @Test
    fun clickEventAndAdImpressionReachServer() {
        val home = TestSupport.launchHome()
        // start() without a port must return the running stub server, since the events and reports
        // below are read from it.
        val server = ApiStubServer.start()
        home.insertCodeClickEvent(home, "theme_apply_click", "{\"resId\":\"301\"}", "应用主题", "", "")
        AdFinishReporter.report("pa-wallpaper-draw")
        // Reporting is asynchronous, so the looper is idled until both records arrive, up to the
        // default 5 s.
        TestSupport.idleUntil(what = "event and ad report recorded") {
            server.events.any { it["eventCode"] == "theme_apply_click" } && server.adReports.isNotEmpty()
        }
        val event = server.events.first { it["eventCode"] == "theme_apply_click" }
        assertEquals("theme_apply_click", event["eventCode"])
        assertEquals("{\"resId\":\"301\"}", event["params"])
        assertEquals(home.packageName, event["packageName"])
        assertEquals(listOf("pa-wallpaper-draw"), server.adReports)
    }
}
