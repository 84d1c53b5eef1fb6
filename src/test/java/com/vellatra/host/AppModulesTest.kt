/*
 * Robolectric tests that call AppInfoModule and AppUpdateModule through the running React context,
 * as JavaScript would, and check what they resolve or reject. Each test launches MainActivity
 * first because JsHost reaches modules only through the current React context. Each destroys it
 * afterwards, so the next test builds a fresh instance.
 */
package com.vellatra.host

import android.content.Intent
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface

@RunWith(RobolectricTestRunner::class)
class AppModulesTest {
  private val controller = JsHost.launch()

  @After
  fun tearDown() {
    controller.destroy()
  }

  @Test
  fun versionInfoComesFromThePackage() {
    val promise = JsPromise()
    JsHost.module<AppInfoModule>("AppInfoModule").getVersionInfo(promise)
    val info = promise.resolved as ReadableMap
    assertEquals("1.0.0", info.getString("versionName"))
    // versionCode must arrive as a string, not a number.
    assertEquals("1", info.getString("versionCode"))
  }

  @Test
  fun localIpAddressPrefersIpv4AndDropsTheIpv6Zone() {
    val promise = JsPromise()
    JsHost.module<AppInfoModule>("AppInfoModule").getLocalIpAddress(promise)
    val address = promise.resolved as String
    // Rebuilds, from the JVM's own interfaces, the addresses the module may choose from, so the
    // test holds on any machine.
    val usable =
      NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses.toList() }
        .filter { !it.isAnyLocalAddress && !it.isLoopbackAddress && !it.isLinkLocalAddress }
    when {
      // When any IPv4 candidate exists, the result must be one of them; an IPv6 answer fails here
      // even if it is usable.
      usable.any { it is Inet4Address } -> assertTrue(usable.any { it is Inet4Address && it.hostAddress == address })
      // With no candidate the module must resolve "" rather than reject. With only IPv6
      // candidates, the answer must carry no %zone suffix and still parse to one of them.
      usable.isEmpty() -> assertEquals("", address)
      else -> assertTrue('%' !in address && usable.any { it == InetAddress.getByName(address) })
    }
  }

  @Test
  fun openUpdateViewsTheTrimmedUrlInANewTask() {
    val promise = JsPromise()
    // Leading spaces and the trailing newline must be trimmed before the URL becomes intent data.
    JsHost.module<AppUpdateModule>("AppUpdateModule").openUpdate("  https://cdn.example.com/app.apk \n", "apk", promise)
    assertEquals(true, promise.resolved)
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, started.action)
    assertEquals("https://cdn.example.com/app.apk", started.dataString)
    // The test demands NEW_TASK, which Android requires when an activity is started from outside
    // an activity.
    assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun openUpdateRejectsABlankUrl() {
    val promise = JsPromise()
    JsHost.module<AppUpdateModule>("AppUpdateModule").openUpdate("   ", null, promise)
    assertEquals("APP_UPDATE_ERROR", promise.rejectedCode)
    // A rejected call must start nothing, so the next started activity is null.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
  }
}
