/*
 * Finds the device's first non-loopback IPv4 address across all network interfaces.
 */
package com.prirovio.fundesktopcomponent.util

import android.content.Context
import java.net.Inet4Address
import java.net.NetworkInterface

object IPUtil {
    /** 本机第一个非回环 IPv4 地址，没有则为空串 */
    fun getLocalIpAddress(context: Context): String = runCatching {
        // Any exception during enumeration, including a null interface list, ends in an empty
        // string.
        NetworkInterface.getNetworkInterfaces().toList()
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress
    }.getOrNull().orEmpty()
}
