/*
 * Keeps recent search words as one JSON list in a private preferences file, reached through the
 * global component context. record reads the list, moves the word to the front and writes it back.
 * loadRecent treats a missing or unparsable value as an empty list.
 */
package com.prirovio.fundesktopcomponent.search

import android.content.Context
import com.google.gson.reflect.TypeToken
import com.prirovio.fundesktopcomponent.FunDesktopComponent
import com.prirovio.fundesktopcomponent.util.GsonUtil

/** 最近搜索：最新的在前、不重复，最多 [MAX_COUNT] 条，存在 SharedPreferences。 */
object ResourceSearchHistoryStore {
    private const val PREFS = "resource_search_history"
    private const val KEY = "recent"
    private const val MAX_COUNT = 10

    private val prefs get() = FunDesktopComponent.instance.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun loadRecent(): List<String> {
        val json = prefs.getString(KEY, null) ?: return emptyList()
        return runCatching { GsonUtil.gson.fromJson<List<String>>(json, object : TypeToken<List<String>>() {}.type) }
            .getOrNull().orEmpty()
    }

    fun record(keyword: String) {
        val word = keyword.trim()
        if (word.isEmpty()) return
        // Example: with [a, b, c] stored, recording b gives [b, a, c]. When the list is full, a
        // new distinct word pushes out the last entry. Matching is exact and case-sensitive.
        val list = (listOf(word) + loadRecent().filter { it != word }).take(MAX_COUNT)
        prefs.edit().putString(KEY, GsonUtil.gson.toJson(list)).apply()
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }
}
