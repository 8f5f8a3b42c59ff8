/*
 * Thin wrapper over Android error logging.
 */
package com.prirovio.fundesktopcomponent.util

import android.util.Log

object L {
    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
