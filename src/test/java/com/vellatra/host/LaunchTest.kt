/*
 * Checks what a plain launch sets up, plus two behaviours around it: the native splash that
 * JavaScript hides, and intents delivered while the app runs, which must reach JavaScript only
 * through a subscribed listener.
 */
package com.vellatra.host

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
  private val controller = JsHost.launch()
  /**
   * Taken right after launch, while the splash is still attached as an extra child of the decor
   * view.
   */
  private val decor = controller.get().window.decorView as ViewGroup

  @After
  fun tearDown() {
    controller.destroy()
  }

  @Test
  fun launchStartsTheAppWithItsModulesResourcesAndSplash() {
    val app = RuntimeEnvironment.getApplication()
    assertTrue(app is MainApplication)
    assertTrue(AppsFlyerIntegration.isStarted())
    assertTrue(AppsFlyerIntegration.isDevKeyConfigured())
    assertTrue(JsHost.reactContext.hasActiveReactInstance())
    // The React context tracks the current activity, which ReactActivity.onCreate sets.
    assertEquals(controller.get(), JsHost.reactContext.currentActivity)
    for (name in listOf("AppInfoModule", "AppUpdateModule", "GetuiBridgeModule", "MarketingAnalytics", "NativeSplashModule")) {
      assertNotNull(name, JsHost.reactContext.getNativeModule(name))
    }
    assertEquals("REPLACE_WITH_APPSFLYER_DEV_KEY", app.getString(R.string.appsflyer_dev_key))
    assertTrue(app.getDrawable(R.drawable.splash_image) is BitmapDrawable)
    // Two children are expected while the splash shows; the hide test below expects one once it is
    // gone.
    assertEquals(2, decor.childCount)
  }

  @Test
  fun splashHideFadesItOutAndRemovesIt() {
    val promise = JsPromise()
    JsHost.module<NativeSplashModule>("NativeSplashModule").hide(promise)
    // hide resolves true at once, but removal follows the fade, so the looper is advanced one
    // second before counting.
    assertEquals(true, promise.resolved)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(1, decor.childCount)
  }

  @Test
  fun newIntentReachesJsAndRemovedListenersHoldItBack() {
    val analytics = JsHost.module<MarketingAnalyticsModule>("MarketingAnalytics")
    val nextLink = "https://x.onelink.me/AbCd?deep_link_value=bags"
    val rawLinks = {
      JsHost.events.map { it.second as ReadableMap }
        .filter { it.getString("type") == "raw_intent_received" }
        .map { it.getMap("data")!!.getString("link") }
    }
    analytics.addListener("MarketingAnalyticsAppsFlyerAttribution")
    // Removing the only listener leaves none, so the new intent must be held back.
    analytics.removeListeners(1)
    controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(nextLink)))
    assertEquals(nextLink, controller.get().intent.dataString)
    assertTrue(nextLink !in rawLinks())

    analytics.addListener("MarketingAnalyticsAppsFlyerAttribution")
    // Subscribing again must deliver the held link exactly once.
    assertEquals(listOf(nextLink), rawLinks().filter { it == nextLink })
  }
}
