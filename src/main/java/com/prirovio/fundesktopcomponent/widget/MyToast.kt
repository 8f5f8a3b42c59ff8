/*
 * Shows a short toast of the message through the application context rather than the one passed
 * in.
 */
package com.prirovio.fundesktopcomponent.widget

import android.content.Context
import android.widget.Toast

class MyToast(private val context: Context, private val msg: String) {
    fun show() {
        Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).show()
    }
}
