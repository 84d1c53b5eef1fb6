/*
 * Hosts the React component "main", shows the native splash on creation, and passes the launch
 * intent and every later intent to AppsFlyerIntegration's deep-link handling.
 */
package com.vellatra.host

import android.content.Intent
import android.os.Bundle
import com.facebook.react.ReactActivity

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "main"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    NativeSplashScreen.show(this)
    AppsFlyerIntegration.handleDeepLinkIntent(intent, this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces getIntent so that later reads see the newest link.
    setIntent(intent)
    AppsFlyerIntegration.handleDeepLinkIntent(intent, this)
  }
}
