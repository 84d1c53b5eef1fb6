/*
 * Checks that a deep link given at launch is held natively until JavaScript subscribes to the
 * attribution event. It must then arrive first as a raw_intent_received payload and later as a
 * deep_linking payload carrying the parsed attribution fields.
 */
package com.vellatra.host

import com.facebook.react.bridge.ReadableMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
  private val link = "https://x.onelink.me/AbCd?deep_link_value=shoes&pid=email&c=summer&af_sub1=x"
  private val controller = JsHost.launch(link)

  @After
  fun tearDown() {
    controller.destroy()
  }

  @Test
  fun launchLinkReachesJsOnceItSubscribes() {
    val analytics = JsHost.module<MarketingAnalyticsModule>("MarketingAnalytics")
    // Pumps the main looper for two seconds with a condition that never holds, so any event sent
    // without a listener would have had its chance.
    JsHost.waitFor(2_000) { false }
    assertTrue(JsHost.events.isEmpty())

    analytics.addListener("MarketingAnalyticsAppsFlyerAttribution")
    val payloads = { JsHost.events.map { it.second as ReadableMap } }
    // The raw intent is replayed at subscription time, so it is already first, while deep_linking
    // may still be pending and is awaited next.
    assertEquals("raw_intent_received", payloads().first().getString("type"))
    assertTrue(JsHost.waitFor { payloads().any { it.getString("type") == "deep_linking" } })
    assertTrue(JsHost.events.all { it.first == "MarketingAnalyticsAppsFlyerAttribution" })

    val raw = payloads().first().getMap("data")!!
    assertEquals(link, raw.getString("link"))
    assertEquals("x.onelink.me", raw.getString("host"))
    assertEquals("shoes", raw.getMap("query_parameters")!!.getString("deep_link_value"))
    val deepLink = payloads().single { it.getString("type") == "deep_linking" }.getMap("data")!!
    assertEquals("shoes", deepLink.getString("deep_link_value"))
    assertEquals("email", deepLink.getString("media_source"))
    // pid is expected under both its own name and media_source, and c is expected as campaign.
    assertEquals("email", deepLink.getString("pid"))
    assertEquals("summer", deepLink.getString("campaign"))
    assertEquals("x", deepLink.getString("af_sub1"))
    assertFalse(deepLink.getBoolean("is_deferred"))
  }
}
