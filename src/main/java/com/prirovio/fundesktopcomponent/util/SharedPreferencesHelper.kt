/*
 * Reads and writes flags and strings in the app-private "fun_desktop" preferences file.
 */
package com.prirovio.fundesktopcomponent.util

import android.content.Context

class SharedPreferencesHelper(context: Context) {
    private val prefs = context.getSharedPreferences("fun_desktop", Context.MODE_PRIVATE)

    /**
     * A missing key reads as false here and as null in getString.
     */
    fun getBoolean(key: String): Boolean = prefs.getBoolean(key, false)

    /**
     * apply writes to disk asynchronously, but a read right after already sees the new value.
     */
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getString(key: String): String? = prefs.getString(key, null)

    fun putString(key: String, value: String?) = prefs.edit().putString(key, value).apply()
}
