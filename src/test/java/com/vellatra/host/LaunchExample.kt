/*
 * A runnable demonstration rather than a check: it asserts nothing and prints every event
 * JavaScript would receive after subscribing.
 */
package com.vellatra.host

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: Android (Robolectric) launches MainActivity with the deep link in -DdeepLink,
 * then JavaScript subscribes to the attribution events and prints each one it receives.
 * Run: mvn -B test -Dtest=LaunchExample -Dsurefire.failIfNoSpecifiedTests=false [-DdeepLink=URL]
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
  @Test
  fun launch() {
    val link = System.getProperty("deepLink") ?: "https://x.onelink.me/AbCd?deep_link_value=shoes&pid=email&c=summer"
    val controller = JsHost.launch(link)
    println("Launched ${controller.get().javaClass.simpleName} with $link")
    JsHost.module<MarketingAnalyticsModule>("MarketingAnalytics").addListener("MarketingAnalyticsAppsFlyerAttribution")
    // The wait's result is not checked, so after ten seconds without a deep_linking event the test
    // still prints whatever did arrive.
    JsHost.waitFor { JsHost.events.any { "type=deep_linking" in it.second.toString() } }
    JsHost.events.forEach { (event, payload) -> println("JS received $event: $payload") }
    controller.destroy()
  }
}
