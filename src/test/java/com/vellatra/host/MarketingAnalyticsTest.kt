/*
 * Exercises MarketingAnalyticsModule by reading the calls recorded for the Facebook and TikTok
 * SDKs and AppsFlyer's log lines under the MarketingAnalytics tag. Each test first calls
 * configure, which must resolve true. It then checks how event names and fields are mapped for
 * each SDK, and how user identity is normalized, set and cleared on all three.
 */
package com.vellatra.host

import com.appsflyer.AppsFlyerProperties
import com.facebook.FacebookSdk
import com.facebook.appevents.AppEventsLogger
import com.facebook.react.bridge.ReadableMap
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.contents.TTContentsEvent
import com.tiktok.appevents.contents.TTContentsEventConstants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MarketingAnalyticsTest {
  private val controller = JsHost.launch()
  private val analytics = JsHost.module<MarketingAnalyticsModule>("MarketingAnalytics")
  /**
   * Every id is present and non-blank, so each SDK should end up configured.
   */
  private val fullConfig =
    JsHost.jsMap(
      "enableDebugLogs" to true,
      "facebookAppId" to "fb-app",
      "facebookClientToken" to "fb-token",
      "facebookDisplayName" to "Shop",
      "tikTokEventsAppId" to "tt-events",
      "tikTokAppId" to "tt-app",
      "tikTokAccessToken" to "tt-token",
    )

  @After
  fun tearDown() {
    controller.destroy()
  }

  private fun configure(config: ReadableMap): ReadableMap {
    val promise = JsPromise()
    analytics.configure(config, promise)
    assertEquals(true, promise.resolved)
    // Diagnostics are read right after configure, so a test can check which SDKs accepted their
    // settings.
    return JsPromise().also { analytics.getDiagnostics(it) }.resolved as ReadableMap
  }

  private fun appsFlyerTracked(event: String) =
    ShadowLog.getLogsForTag("MarketingAnalytics").map { it.msg }.single { it.startsWith("AF track event=$event ") }

  private fun appsFlyerCustomerId() = AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID)

  @Test
  fun configureSetsUpFacebookAndTikTokAndDiagnosticsReportThem() {
    val diagnostics = configure(fullConfig)
    assertEquals("fb-app", FacebookSdk.getApplicationId())
    assertEquals("fb-token", FacebookSdk.getClientToken())
    assertEquals("Shop", FacebookSdk.getApplicationName())
    assertTrue(FacebookSdk.isFullyInitialized())
    assertTrue(TikTokBusinessSdk.isInitialized())
    for (key in listOf("modulePresent", "hasActiveReactInstance", "appsFlyerConfigured", "appsFlyerDevKeyConfigured", "facebookConfigured", "tikTokConfigured", "tikTokInitialized")) {
      assertTrue(key, diagnostics.getBoolean(key))
    }
    assertEquals("tt-app", diagnostics.getString("tikTokAppId"))
    assertEquals("tt-events", diagnostics.getString("tikTokEventsAppId"))
    assertTrue("6.13.0" in diagnostics.getString("appsFlyerSdkVersion").orEmpty())
  }

  @Test
  fun configureSkipsEachSdkWhoseIdsAreBlank() {
    // A blank client token alone keeps Facebook off, and TikTok needs more than its events app id;
    // AppsFlyer is configured either way.
    val diagnostics = configure(JsHost.jsMap("facebookAppId" to "fb-app", "facebookClientToken" to " ", "tikTokEventsAppId" to "tt-events"))
    assertFalse(diagnostics.getBoolean("facebookConfigured"))
    assertFalse(diagnostics.getBoolean("tikTokConfigured"))
    assertTrue(diagnostics.getBoolean("appsFlyerConfigured"))
  }

  @Test
  fun purchaseReachesAppsFlyerFacebookAndTikTok() {
    configure(fullConfig)
    analytics.trackEvent(
      "Purchase",
      JsHost.jsMap(
        "value" to 199,
        "currency" to "USD",
        "orderId" to "O-1",
        "eventId" to "E-1",
        "contents" to listOf(mapOf("contentId" to "A1", "price" to 99.5, "quantity" to 1), mapOf("contentId" to "B2", "price" to 99.5, "quantity" to 1)),
      ),
    )
    val appsFlyer = appsFlyerTracked("af_purchase")
    // JavaScript's 199 arrives as 199.0, and both content ids are gathered into one list.
    assertTrue(appsFlyer, "af_revenue=199.0" in appsFlyer && "af_order_id=O-1" in appsFlyer && "af_content_ids=[A1, B2]" in appsFlyer)

    // Only flushed events reach sentEvents, so this expects the module to flush the Facebook
    // logger after logging.
    val facebook = AppEventsLogger.sentEvents.last()
    assertEquals("fb_mobile_purchase", facebook.name)
    assertEquals(199.0, facebook.valueToSum!!, 0.0)
    assertEquals("USD", facebook.currency)
    // Facebook gets the ids joined by commas without spaces, and TikTok gets the order id as
    // order_id.
    assertEquals("A1,B2", facebook.parameters!!.getString("fb_content_ids"))

    val tikTok = TikTokBusinessSdk.sentEvents.last() as TTContentsEvent
    assertEquals("Purchase", tikTok.eventName)
    assertEquals("E-1", tikTok.eventId)
    assertEquals(TTContentsEventConstants.Currency.USD, tikTok.currency)
    assertEquals(listOf("A1", "B2"), tikTok.contents.map { it.contentId })
    assertEquals("O-1", tikTok.properties.getString("order_id"))
  }

  @Test
  fun eventRulesMapNamesAndFallBack() {
    configure(fullConfig)
    val facebookBefore = AppEventsLogger.sentEvents.size
    analytics.trackEvent("Purchase", JsHost.jsMap("currency" to "USD"))
    // A Purchase carrying only a currency must not reach Facebook, so the count of sent events
    // stays unchanged.
    assertEquals(facebookBefore, AppEventsLogger.sentEvents.size)
    analytics.trackEvent("AddToCart", JsHost.jsMap("currency" to "xyz", "contentId" to "A1", "value" to 50, "numItems" to 2))
    // An unknown currency code falls back to TWD for TikTok.
    assertEquals(TTContentsEventConstants.Currency.TWD, (TikTokBusinessSdk.sentEvents.last() as TTContentsEvent).currency)
    assertEquals("fb_mobile_add_to_cart", AppEventsLogger.sentEvents.last().name)
    // A single contentId with value 50 and numItems 2 becomes a one-item list with price 50.0 and
    // quantity 2.
    assertTrue("af_content_list=[{id=A1, price=50.0, quantity=2}]" in appsFlyerTracked("af_add_to_cart"))

    analytics.trackEvent("CompleteRegistration", JsHost.jsMap("email" to "a@b.co", "coupon" to "X"))
    val registration = TikTokBusinessSdk.sentEvents.last()
    // CompleteRegistration is renamed Registration for TikTok, which keeps email but drops coupon.
    assertEquals("Registration", registration.eventName)
    assertEquals("a@b.co", registration.properties.getString("email"))
    assertFalse(registration.properties.has("coupon"))
    assertEquals("fb_mobile_complete_registration", AppEventsLogger.sentEvents.last().name)
    // Called only so that its single check proves the AppsFlyer event was logged once.
    appsFlyerTracked("af_complete_registration")

    analytics.trackEvent("share", JsHost.jsMap("value" to 3))
    // An unmapped event keeps its name for TikTok, passes value to Facebook as valueToSum, and
    // carries no af_revenue to AppsFlyer.
    assertEquals("share", TikTokBusinessSdk.sentEvents.last().eventName)
    assertEquals(3.0, AppEventsLogger.sentEvents.last().valueToSum!!, 0.0)
    assertFalse("af_revenue" in appsFlyerTracked("share"))
  }

  @Test
  fun identifyUserSetsTheUserOnEverySdkAndLogoutClearsIt() {
    configure(fullConfig)
    // A blank externalId counts as absent. The email is trimmed and lowercased, and the phone
    // loses its dashes and leading 0 and gains the 886 prefix.
    analytics.identifyUser(JsHost.jsMap("externalId" to " ", "userName" to "Amy", "phone" to "0912-345-678", "email" to " Amy@Example.COM "))
    // With no external id, the normalized phone becomes the user id on every SDK.
    assertEquals("886912345678", AppEventsLogger.getUserID())
    assertEquals(mapOf("em" to "amy@example.com", "ph" to "886912345678"), AppEventsLogger.getUserData())
    assertEquals("886912345678", appsFlyerCustomerId())
    // TikTok's identity gets "" for the missing external id and the user name as given.
    assertEquals(TikTokBusinessSdk.Identity("", "Amy", "886912345678", "amy@example.com"), TikTokBusinessSdk.getIdentity())

    // logout clears the user on all three SDKs; AppsFlyer's customer id becomes "" rather than
    // null.
    analytics.logout()
    assertNull(AppEventsLogger.getUserID())
    assertTrue(AppEventsLogger.getUserData().isEmpty())
    assertEquals("", appsFlyerCustomerId())
    assertNull(TikTokBusinessSdk.getIdentity())
  }

  @Test
  fun phoneAndEmailAreNormalizedBeforeTheyChooseTheUserId() {
    configure(fullConfig)
    // Worked cases: the 9-digit form and the spaced +886 form both give 886912345678, while the
    // 02- form is rejected, so the email becomes the user id.
    val phones = mapOf("912345678" to "886912345678", "+886 912 345 678" to "886912345678", "02-1234-5678" to "")
    for ((raw, normalized) in phones) {
      analytics.identifyUser(JsHost.jsMap("phone" to raw, "email" to "amy@example.com"))
      // The raw phone is the assertion message, so a failure names its input.
      assertEquals(raw, normalized.ifEmpty { "amy@example.com" }, AppEventsLogger.getUserID())
    }
    analytics.identifyUser(JsHost.jsMap("externalId" to "U-7", "phone" to "0912345678", "email" to "not-an-email"))
    assertEquals("U-7", AppEventsLogger.getUserID())
    // An invalid email is left out of user data entirely, and externalId outranks the phone as
    // user id.
    assertEquals(mapOf("ph" to "886912345678", "external_id" to "U-7"), AppEventsLogger.getUserData())
  }
}
