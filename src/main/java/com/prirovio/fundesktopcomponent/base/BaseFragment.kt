/*
 * Fragment base that forwards loading-dialog calls to a BaseActivity host and skips any other
 * host. Toasts are shown only while the fragment is attached to a context.
 */
package com.prirovio.fundesktopcomponent.base

import android.content.Context
import androidx.fragment.app.Fragment
import com.prirovio.fundesktopcomponent.widget.MyToast

open class BaseFragment : Fragment() {

    fun toast(msg: String) {
        context?.let { MyToast(it, msg).show() }
    }

    fun showLoadingDialog(msg: String = "加载中...") {
        (activity as? BaseActivity)?.showLoadingDialog(msg)
    }

    fun dismissLoadingDialog() {
        (activity as? BaseActivity)?.dismissLoadingDialog()
    }

    /** 埋点；source 为触发事件的页面（Fragment），其类名作为页面名 */
    fun insertCodeClickEvent(
        context: Context, source: Any?, eventCode: String, params: String, desc: String, ext1: String, ext2: String
    ) {
        // When source is not a Fragment, this fragment's class name is used as the page name.
        sendCodeClickEvent(context, ((source as? Fragment) ?: this).javaClass.simpleName, eventCode, params, desc, ext1, ext2)
    }
}
