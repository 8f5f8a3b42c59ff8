/*
 * Sets a wallpaper from a WallpaperBean. The dialog's three options download the image and set it
 * on the home screen, the lock screen or both with WallpaperManager. The live path first asks for
 * confirmation, saves the downloaded video for LiveVideoWallpaperService and opens the system
 * live-wallpaper preview on that service. Both paths download on the IO dispatcher inside the
 * given scope, wrap the work in the host's loading dialog when the host is a BaseActivity, and
 * call the listener only after success.
 */
package com.prirovio.fundesktopcomponent.widget

import android.app.Activity
import android.app.Dialog
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Window
import androidx.appcompat.app.AlertDialog
import com.prirovio.fundesktopcomponent.base.BaseActivity
import com.prirovio.fundesktopcomponent.databinding.DialogSelectWallpaperTypeBinding
import com.prirovio.fundesktopcomponent.wallpaper.bean.WallpaperBean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * 设置壁纸弹窗。[show] 让用户选择桌面 / 锁屏 / 两者，下载图片后通过 [WallpaperManager] 设置；
 * [showXiaomiTipDialog] 处理动态壁纸：提示后下载视频，交给本应用的 [LiveVideoWallpaperService]，
 * 并打开系统动态壁纸预览。成功后回调 [OnSetWallpaperListener.onSetWallpaperSuccess]。
 */
class SelectWallpaperTypeDialog(
    context: Context,
    private val activity: Activity,
    private val scope: CoroutineScope,
    private val bean: WallpaperBean
) : Dialog(context) {

    companion object {
        const val TYPE_HOME = "home"
        const val TYPE_LOCK = "lock"
        const val TYPE_BOTH = "both"
        const val TYPE_LIVE = "live"

        /** showXiaomiTipDialog 的 kind：2 为动态视频壁纸 */
        const val KIND_LIVE = 2
    }

    interface OnSetWallpaperListener {
        fun onSetWallpaperSuccess(type: String)
    }

    /**
     * Null until setListener is called; without a listener, static success shows only the toast.
     */
    private var listener: OnSetWallpaperListener? = null

    fun setListener(l: OnSetWallpaperListener) {
        listener = l
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        val binding = DialogSelectWallpaperTypeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Each option passes its WallpaperManager flags; the both option combines FLAG_SYSTEM and
        // FLAG_LOCK with a bitwise or.
        binding.tvHome.setOnClickListener { setStaticWallpaper(TYPE_HOME, WallpaperManager.FLAG_SYSTEM) }
        binding.tvLock.setOnClickListener { setStaticWallpaper(TYPE_LOCK, WallpaperManager.FLAG_LOCK) }
        binding.tvBoth.setOnClickListener {
            setStaticWallpaper(TYPE_BOTH, WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK)
        }
        binding.tvCancel.setOnClickListener { dismiss() }
    }

    /** 动态壁纸（kind 2）先弹提示，确认后下载视频并打开系统动态壁纸预览；其他 kind 走静态壁纸选择 */
    fun showXiaomiTipDialog(activity: Activity, kind: Int, bean: WallpaperBean, scope: CoroutineScope) {
        if (kind != KIND_LIVE) {
            show()
            return
        }
        // The live path uses this method's own activity, bean and scope arguments, not the ones
        // given to the constructor.
        AlertDialog.Builder(activity)
            .setTitle("设置动态壁纸")
            .setMessage("视频下载完成后将打开系统动态壁纸预览，请在预览页点击「设置壁纸」完成设置。部分机型（如小米）还需在预览页选择应用到桌面或锁屏。")
            .setNegativeButton("取消", null)
            .setPositiveButton("继续") { _, _ -> setLiveWallpaper(activity, bean, scope) }
            .show()
    }

    private fun setStaticWallpaper(type: String, which: Int) {
        // The dialog closes before the work starts, so the result is reported by toast and
        // listener after it is gone.
        dismiss()
        // resUrl is used unless it is null or empty, and then coverUrl is used; for example,
        // resUrl "" with a cover URL set takes the cover, and if both are empty the method stops
        // at the toast.
        val url = bean.resUrl?.takeIf { it.isNotEmpty() } ?: bean.coverUrl.orEmpty()
        if (url.isEmpty()) {
            MyToast(activity, "壁纸地址为空").show()
            return
        }
        (activity as? BaseActivity)?.showLoadingDialog("正在设置壁纸...")
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // runCatching turns any exception from the download or setStream into false.
                runCatching {
                    val bytes = java.io.ByteArrayOutputStream().also { download(url, it) }.toByteArray()
                    val manager = WallpaperManager.getInstance(activity)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // From API 24 (N), setStream applies the chosen flags and returns the new
                        // wallpaper id, with 0 meaning it failed; before that it takes no flags,
                        // so which is ignored.
                        manager.setStream(ByteArrayInputStream(bytes), null, true, which) != 0
                    } else {
                        manager.setStream(ByteArrayInputStream(bytes))
                        true
                    }
                }.getOrDefault(false)
            }
            (activity as? BaseActivity)?.dismissLoadingDialog()
            // The loading dialog has already been closed on both outcomes before the result is
            // shown.
            if (ok) {
                MyToast(activity, "壁纸设置成功").show()
                listener?.onSetWallpaperSuccess(type)
            } else {
                MyToast(activity, "壁纸设置失败，请稍后重试").show()
            }
        }
    }

    private fun setLiveWallpaper(activity: Activity, bean: WallpaperBean, scope: CoroutineScope) {
        val url = bean.resUrl.orEmpty()
        if (url.isEmpty()) {
            MyToast(activity, "壁纸地址为空").show()
            return
        }
        (activity as? BaseActivity)?.showLoadingDialog("正在下载动态壁纸...")
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // isSuccess is false for any exception from download or saveVideo, including a
                // failed rename.
                runCatching { LiveVideoWallpaperService.saveVideo(activity) { download(url, it) } }.isSuccess
            }
            (activity as? BaseActivity)?.dismissLoadingDialog()
            if (!ok) {
                MyToast(activity, "动态壁纸下载失败，请稍后重试").show()
                return@launch
            }
            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).putExtra(
                WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                ComponentName(activity, LiveVideoWallpaperService::class.java)
            )
            // ActivityNotFoundException means no activity handles the live-wallpaper change
            // intent; the listener is then skipped.
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                MyToast(activity, "当前设备不支持动态壁纸").show()
                return@launch
            }
            // Success here means only that the preview opened; whether the user applies the
            // wallpaper is not seen.
            listener?.onSetWallpaperSuccess(TYPE_LIVE)
        }
    }

    private fun download(url: String, out: OutputStream) {
        // Connect waits up to 10 s and reads up to 30 s. A non-200 status is thrown as an error
        // that reaches the callers' runCatching, and the connection is disconnected on every path.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 10000
        conn.readTimeout = 30000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) error("HTTP ${conn.responseCode}")
            conn.inputStream.use { it.copyTo(out) }
        } finally {
            conn.disconnect()
        }
    }
}
