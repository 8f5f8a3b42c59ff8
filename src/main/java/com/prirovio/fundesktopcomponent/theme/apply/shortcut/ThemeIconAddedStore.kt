/*
 * Answers which of the given theme icons are already on the desktop. On Android 8.0 and later it
 * reads pinned shortcuts from the system; below that it reads a newline-joined id list from
 * preferences. recordAdded writes only on older versions and merges new ids into the stored set.
 */
package com.prirovio.fundesktopcomponent.theme.apply.shortcut

import android.content.Context
import android.os.Build
import androidx.core.content.pm.ShortcutManagerCompat
import com.prirovio.fundesktopcomponent.theme.bean.ThemeIconBean
import com.prirovio.fundesktopcomponent.util.SharedPreferencesHelper

/**
 * 主题图标的「已添加」状态（快捷方式 id = 图标 id）。
 * Android 8.0 起以系统已固定的快捷方式为准（用户在确认框取消或从桌面移除都不算）；
 * 更低版本靠广播添加，桌面不回报结果，只能用本地记录的 id。
 */
object ThemeIconAddedStore {
    private const val KEY = "theme_icon_added_ids"

    /** icons 中已在桌面上的图标 id */
    fun loadAddedIds(context: Context, icons: List<ThemeIconBean>): Set<String> {
        val onDesktop = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManagerCompat.getShortcuts(context, ShortcutManagerCompat.FLAG_MATCH_PINNED).map { it.id }.toSet()
        } else {
            recordedIds(context)
        }
        // Only ids from icons are kept. Example: icons a, b and c with a and c pinned give {a, c}.
        return icons.map { it.id }.filter { it in onDesktop }.toSet()
    }

    /** 记录已提交添加的图标 id（仅 8.0 以下需要） */
    fun recordAdded(context: Context, ids: Collection<String>) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O || ids.isEmpty()) return
        // The ids are merged as a set, so a repeated id is stored once.
        SharedPreferencesHelper(context).putString(KEY, (recordedIds(context) + ids).joinToString("\n"))
    }

    private fun recordedIds(context: Context): Set<String> =
        SharedPreferencesHelper(context).getString(KEY)?.split("\n")?.filter { it.isNotEmpty() }?.toSet().orEmpty()
}
