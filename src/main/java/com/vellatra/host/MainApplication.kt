/*
 * Creates the React host with AppInfoPackage as its only package. When the process starts, it
 * starts AppsFlyerIntegration and the Getui push SDK, and passes the debuggable flag both to
 * AppsFlyerIntegration and to React developer support.
 */
package com.vellatra.host

import android.app.Application
import android.content.pm.ApplicationInfo
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.igexin.sdk.PushManager

class MainApplication : Application(), ReactApplication {
  override val reactNativeHost: ReactNativeHost =
    object : ReactNativeHost(this) {
      override fun getPackages(): List<ReactPackage> = listOf(AppInfoPackage())

      override fun getUseDeveloperSupport(): Boolean = isDebuggable()
    }

  override fun onCreate() {
    super.onCreate()
    AppsFlyerIntegration.start(this, isDebuggable())
    PushManager.getInstance().initialize(this)
  }

  /**
   * Tests the manifest's debuggable bit in the installed app's flags.
   */
  private fun isDebuggable(): Boolean = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
