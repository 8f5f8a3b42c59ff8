/*
 * Runs one install job at a time: start cancels any previous job before launching on the main
 * thread. It checks pin support, then on IO loads the ids already on the desktop and walks the
 * selection. pin downloads and scales each bitmap through fetchBitmap, requests the shortcut and
 * records the id. When the job finishes, the three counts add up to the selection size.
 */
package com.prirovio.fundesktopcomponent.theme.apply.shortcut

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.prirovio.fundesktopcomponent.homepage.MainActivity
import com.prirovio.fundesktopcomponent.theme.bean.ThemeIconBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * 把选中的主题图标逐个添加为桌面固定快捷方式（ShortcutManager；8.0 以下由 ShortcutManagerCompat 发安装广播）。
 * 快捷方式 id 为图标 id，名称为图标名，点击打开 codeName 对应的应用，未安装时打开本应用。
 * 已在桌面上的跳过；图片下载或添加请求失败的计为失败；added 为系统已接受的添加请求数
 * （8.0 起桌面还会让用户确认）。onCompleted 在主线程回调。
 */
object ThemeIconShortcutInstaller {
    private const val ICON_MAX_PX = 192

    /**
     * Held by the object, so it is shared by all callers; a new start or cancel stops the previous
     * run.
     */
    private var job: Job? = null

    fun start(
        context: Context,
        scope: CoroutineScope,
        selectedIcons: List<ThemeIconBean>,
        onToast: (String) -> Unit,
        onCompleted: (added: Int, skipped: Int, failed: Int) -> Unit,
    ) {
        cancel()
        // Keeps the application context so the job does not hold on to an activity.
        val appContext = context.applicationContext
        job = scope.launch(Dispatchers.Main) {
            var added = 0
            var skipped = 0
            var failed = 0
            // An unsupported launcher counts every selected icon as failed without trying any of
            // them.
            if (!ShortcutManagerCompat.isRequestPinShortcutSupported(appContext)) {
                onToast("当前桌面不支持添加快捷方式")
                failed = selectedIcons.size
            } else withContext(Dispatchers.IO) {
                val onDesktop = ThemeIconAddedStore.loadAddedIds(appContext, selectedIcons)
                for (icon in selectedIcons) {
                    // Checks for cancellation before each icon. A cancelled run stops between
                    // icons, and onCompleted is not called.
                    ensureActive()
                    when {
                        icon.id in onDesktop -> skipped++
                        pin(appContext, icon, onToast) -> added++
                        else -> failed++
                    }
                }
            }
            onCompleted(added, skipped, failed)
        }
    }

    fun cancel() {
        job?.cancel()
        job = null
    }

    /** 下载图标并请求固定；成功提交时记下 id */
    private fun pin(context: Context, icon: ThemeIconBean, onToast: (String) -> Unit): Boolean {
        val label = icon.displayName()?.takeIf { it.isNotEmpty() } ?: "图标"
        val bitmap = fetchBitmap(icon.displayUrl()) ?: run {
            // This runs on the IO thread, so the onToast callback must be able to run off the main
            // thread.
            onToast("${label}图标加载失败")
            return false
        }
        // Falls back to this app's main screen when codeName is null or has no launch intent on
        // the device.
        val intent = icon.codeName?.let { context.packageManager.getLaunchIntentForPackage(it) }
            ?: Intent(context, MainActivity::class.java).setAction(Intent.ACTION_MAIN)
        // An exception while building or requesting the shortcut counts as a failure, the same as
        // a false result.
        val ok = runCatching {
            val info = ShortcutInfoCompat.Builder(context, icon.id)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithBitmap(bitmap))
                .setIntent(intent)
                .build()
            ShortcutManagerCompat.requestPinShortcut(context, info, null)
        }.getOrDefault(false)
        if (ok) ThemeIconAddedStore.recordAdded(context, listOf(icon.id))
        return ok
    }

    /** 下载图片并缩到不超过 [ICON_MAX_PX]；失败返回 null */
    private fun fetchBitmap(url: String): Bitmap? = runCatching {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 10000
        try {
            // A non-OK status returns null from fetchBitmap at once, and finally still
            // disconnects.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()?.let {
        // Only the width is checked. Wider images are scaled to ICON_MAX_PX wide and keep their
        // aspect ratio, so 384x256 becomes 192x128.
        if (it.width <= ICON_MAX_PX) it
        else Bitmap.createScaledBitmap(it, ICON_MAX_PX, ICON_MAX_PX * it.height / it.width, true)
    }
}
