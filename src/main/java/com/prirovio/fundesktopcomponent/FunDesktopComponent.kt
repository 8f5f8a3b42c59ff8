/*
 * Application entry point that publishes itself as a process-wide singleton. It fills the shared
 * fields in Constant (version name, device id, cached user id) and then starts the ad SDK. Other
 * code reaches appScope through instance.
 */
package com.prirovio.fundesktopcomponent

import android.app.Application
import android.provider.Settings
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdConfig
import com.prirovio.fundesktopcomponent.ad.csj.CsjAdSdk
import com.prirovio.fundesktopcomponent.homepage.login.bean.UserInfoCache
import com.prirovio.fundesktopcomponent.theme.ThemeRepository
import com.prirovio.fundesktopcomponent.util.Constant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class FunDesktopComponent : Application() {

    /** 与页面无关的后台任务（埋点、上报） */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        // Set first so that code run later in startup can read instance. Reading it before
        // onCreate throws, because it is lateinit.
        instance = this
        Constant.appVersion = packageManager.getPackageInfo(packageName, 0).versionName ?: BuildConfig.VERSION_NAME
        Constant.androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        Constant.uid = UserInfoCache.getCache(this)?.userId.orEmpty()
        CsjAdSdk.initIfNeeded(this, CsjAdConfig.APP_ID)
    }

    fun createThemeRepository() = ThemeRepository()

    companion object {
        lateinit var instance: FunDesktopComponent
            private set
    }
}
