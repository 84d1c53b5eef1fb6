/*
 * Gives React Native JavaScript two promise-based calls: the installed package's version name and
 * version code, and one local IP address. Each call resolves its promise with the result, or
 * rejects it with its own error code if any exception is thrown. The address search walks
 * interfaces that are up and not loopback, filters each address through isUsableAddress, and
 * prefers IPv4 over IPv6.
 */
package com.vellatra.host

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableNativeMap
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface

class AppInfoModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    /**
     * JavaScript finds the module under this string in NativeModules, so changing it breaks
     * callers.
     */
    override fun getName(): String = "AppInfoModule"

    @ReactMethod
    fun getVersionInfo(promise: Promise) {
        try {
            val context = reactApplicationContext
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val payload = WritableNativeMap().apply {
                // versionName may be null, so it falls back to "0.0.0".
                putString("versionName", packageInfo.versionName ?: "0.0.0")
                // The long code is sent as a string so the full 64-bit value survives the bridge.
                putString("versionCode", packageInfo.longVersionCode.toString())
            }
            promise.resolve(payload)
        } catch (error: Exception) {
            promise.reject("APP_INFO_ERROR", error)
        }
    }

    @ReactMethod
    fun getLocalIpAddress(promise: Promise) {
        try {
            promise.resolve(resolveLocalIpAddress())
        } catch (error: Exception) {
            promise.reject("APP_INFO_IP_ERROR", error)
        }
    }

    // Returns the first usable IPv4 address; otherwise the first IPv6 address without its zone suffix.
    private fun resolveLocalIpAddress(): String {
        // If the system reports no interfaces, this returns an empty string.
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return ""
        var ipv6 = ""

        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            if (!networkInterface.isUp || networkInterface.isLoopback) {
                continue
            }

            val addresses = networkInterface.inetAddresses
            while (addresses.hasMoreElements()) {
                val address = addresses.nextElement()
                if (!isUsableAddress(address)) {
                    continue
                }

                if (address is Inet4Address) {
                    return address.hostAddress ?: ""
                }

                // The blank check keeps only the first IPv6 seen.
                if (address is Inet6Address && ipv6.isBlank()) {
                    // For example, "2001:db8::1%wlan0" becomes "2001:db8::1".
                    ipv6 = address.hostAddress.orEmpty().substringBefore("%")
                }
            }
        }

        // This is an empty string when no usable address was found.
        return ipv6
    }

    private fun isUsableAddress(address: InetAddress): Boolean {
        return !address.isAnyLocalAddress && !address.isLoopbackAddress && !address.isLinkLocalAddress
    }
}
