/*
 * Reads the device manufacturer and checks a vendor shortcut permission through a reflective
 * AppOps call.
 */
package com.prirovio.fundesktopcomponent.deskComponent.bean

import android.app.AppOpsManager
import android.content.Context
import android.os.Build

/** 设备厂商（Build.MANUFACTURER），如 "Xiaomi" */
val deviceManufacturer: String
    get() = Build.MANUFACTURER.orEmpty()

/**
 * 小米「桌面快捷方式」权限是 MIUI 的 AppOps 操作 10017（公开 API 查不到），经反射 checkOpNoThrow 查询。
 * MODE_ALLOWED 视为已开启；查询失败时无法确认，按未开启处理。
 */
fun checkShortcutPremission_XiaoMi(context: Context): Boolean = try {
    val ops = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    val check = AppOpsManager::class.java.getMethod(
        "checkOpNoThrow", Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, String::class.java
    )
    // invoke returns a boxed Integer, and Kotlin's == compares it with MODE_ALLOWED by value.
    check.invoke(ops, 10017, context.applicationInfo.uid, context.packageName) == AppOpsManager.MODE_ALLOWED
} catch (e: Exception) {
    false
}
