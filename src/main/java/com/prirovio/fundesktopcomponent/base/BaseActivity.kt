/*
 * Base activity offering status bar styling, one reusable loading dialog, toasts, a settings
 * shortcut and event tracking. The loading dialog is created on first use and dismissed in
 * onDestroy. Tracking goes through sendCodeClickEvent, which posts the event on the application's
 * background scope. It therefore never blocks the caller and reports no outcome back.
 */
package com.prirovio.fundesktopcomponent.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.prirovio.fundesktopcomponent.FunDesktopComponent
import com.prirovio.fundesktopcomponent.api.HomePageDataSource
import com.prirovio.fundesktopcomponent.widget.MyToast
import kotlinx.coroutines.launch

open class BaseActivity : AppCompatActivity() {

    protected val mLayoutInflater: LayoutInflater get() = layoutInflater

    private var loadingDialog: Dialog? = null

    /** 沉浸式状态栏：状态栏透明、深色图标；传入顶部栏时为其补上状态栏高度 */
    fun sink(topView: View?) {
        window.statusBarColor = Color.TRANSPARENT
        var flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (topView != null) {
            // Layout-fullscreen lets content draw under the transparent bar, so the top view is
            // padded down by the bar height.
            flags = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            // When the system dimension is not found, the added height is 0 and the padding stays
            // as it was.
            val statusBarHeight = if (id > 0) resources.getDimensionPixelSize(id) else 0
            // The height is added to the current top padding, so calling sink twice on the same
            // view adds it twice.
            topView.setPadding(topView.paddingLeft, topView.paddingTop + statusBarHeight, topView.paddingRight, topView.paddingBottom)
        }
        // This replaces all flags, so any earlier systemUiVisibility bits are cleared.
        window.decorView.systemUiVisibility = flags
    }

    /** 状态栏颜色，lightStatusBar 为 true 时使用深色图标 */
    fun customColorMode(activity: Activity, color: String, lightStatusBar: Boolean) {
        // parseColor throws IllegalArgumentException for strings it cannot parse, such as an empty
        // one.
        activity.window.statusBarColor = Color.parseColor(color)
        activity.window.decorView.systemUiVisibility = if (lightStatusBar) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0
    }

    fun showLoadingDialog(msg: String = "加载中...") {
        if (isFinishing) return
        // One dialog per activity is reused, and each call only swaps in a new message view.
        val dialog = loadingDialog ?: Dialog(this).also { loadingDialog = it }
        dialog.setCancelable(false)
        dialog.setContentView(TextView(this).apply { text = msg; setPadding(48, 36, 48, 36) })
        if (!dialog.isShowing) dialog.show()
    }

    fun dismissLoadingDialog() {
        loadingDialog?.takeIf { it.isShowing }?.dismiss()
    }

    fun toast(msg: String) {
        MyToast(this, msg).show()
    }

    /** 埋点：事件码、参数 JSON 与描述上报到服务端 */
    fun insertCodeClickEvent(context: Context, eventCode: String, params: String, desc: String, ext1: String, ext2: String) {
        // The page name is the runtime class name of the concrete activity subclass.
        sendCodeClickEvent(context, javaClass.simpleName, eventCode, params, desc, ext1, ext2)
    }

    /** 小米等机型未开启「桌面快捷方式」权限时，引导去应用设置页开启 */
    fun showDesktopShortcutsDialog() {
        AlertDialog.Builder(this)
            .setTitle("开启桌面快捷方式权限")
            .setMessage("添加图标需要「桌面快捷方式」权限，请在应用设置的权限管理中开启后重试")
            .setNegativeButton("取消", null)
            .setPositiveButton("去设置") { _, _ ->
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
            .show()
    }

    override fun onDestroy() {
        dismissLoadingDialog()
        super.onDestroy()
    }
}

internal fun sendCodeClickEvent(
    context: Context, page: String, eventCode: String, params: String, desc: String, ext1: String, ext2: String
) {
    // Runs on appScope rather than a page scope, so the report continues after the page closes.
    // The result of insertEvent is not checked.
    FunDesktopComponent.instance.appScope.launch {
        HomePageDataSource.insertEvent(
            mapOf(
                "eventCode" to eventCode, "params" to params, "desc" to desc, "page" to page,
                "ext1" to ext1, "ext2" to ext2, "packageName" to context.packageName
            )
        )
    }
}
