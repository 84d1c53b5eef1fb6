/*
 * Connects a React Native JavaScript layer to the AppsFlyer, Facebook app events and TikTok
 * Business SDKs, and sends AppsFlyer attribution callbacks back to JavaScript. JavaScript first
 * calls configure, which sets up Facebook and TikTok at most once each from a config map;
 * AppsFlyer's start state is owned by AppsFlyerIntegration and is only queried here. trackEvent
 * turns the bridge map into plain Kotlin values and sends one generic event name to each ready
 * SDK, each with its own name mapping and parameter keys. identifyUser and logout set or clear
 * user identity on the same SDKs. Attribution events are emitted when a React instance is active
 * and a JS listener is counted; otherwise they are queued up to a cap and flushed when addListener
 * is called.
 */
package com.vellatra.host

import android.app.Application
import android.os.Bundle
import android.util.Log
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.facebook.FacebookSdk
import com.facebook.LoggingBehavior
import com.facebook.appevents.AppEventsLogger
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.tiktok.TikTokBusinessSdk
import com.tiktok.appevents.base.EventName
import com.tiktok.appevents.base.TTBaseEvent
import com.tiktok.appevents.contents.TTAddToCartEvent
import com.tiktok.appevents.contents.TTCheckoutEvent
import com.tiktok.appevents.contents.TTContentParams
import com.tiktok.appevents.contents.TTContentsEvent
import com.tiktok.appevents.contents.TTContentsEventConstants
import com.tiktok.appevents.contents.TTPurchaseEvent
import com.tiktok.appevents.contents.TTViewContentEvent
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigDecimal
import java.util.Currency
import java.util.Locale
import kotlin.math.max

class MarketingAnalyticsModule(
  private val appContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(appContext) {
  /**
   * An attribution event held until JavaScript can receive it; data is the top-level copy made at
   * enqueue time.
   */
  private data class QueuedAppsFlyerEvent(
    val type: String,
    val data: Map<String, Any?>,
  )

  override fun getName() = "MarketingAnalytics"

  /**
   * Set only as the last step of configureFacebook. It gates Facebook tracking, identify and
   * logout, and makes later configure calls skip Facebook.
   */
  private var facebookConfigured = false
  /**
   * Set right after TikTok initialization is requested, without waiting for the init callback, so
   * it is true even if that callback later reports failure.
   */
  private var tikTokConfigured = false
  /**
   * Re-read on every configure call; a later config without enableDebugLogs turns debug logging
   * off again.
   */
  private var debugLogsEnabled = false
  /**
   * Created in configureFacebook; trackFacebookEvent creates and stores one if this is still null.
   */
  private var facebookLogger: AppEventsLogger? = null
  /**
   * Unregister handle returned by AppsFlyerIntegration; invalidate invokes it once and then drops
   * it.
   */
  private var removeAppsFlyerAttributionListener: (() -> Unit)? = null
  private val appsFlyerEventLock = Any()
  /**
   * Oldest-first queue of attribution events that could not be emitted; read and written only
   * while holding appsFlyerEventLock.
   */
  private val pendingAppsFlyerEvents = mutableListOf<QueuedAppsFlyerEvent>()

  /**
   * Number of JS subscriptions to the attribution event: addListener adds one per call, and
   * removeListeners subtracts with a floor of 0.
   */
  @Volatile
  private var appsFlyerListenerCount: Int = 0

  init {
    // Registering at construction means attribution events that arrive before JavaScript
    // subscribes reach emitAppsFlyerEvent and are queued rather than missed.
    removeAppsFlyerAttributionListener =
      AppsFlyerIntegration.addAttributionListener { event ->
        emitAppsFlyerEvent(event.type, event.data)
      }
  }

  override fun initialize() {
    super.initialize()
  }

  override fun invalidate() {
    // Clearing the handle after invoking it makes a repeated invalidate a no-op.
    removeAppsFlyerAttributionListener?.invoke()
    removeAppsFlyerAttributionListener = null
    super.invalidate()
  }

  @ReactMethod
  fun configure(config: ReadableMap?, promise: Promise) {
    try {
      // Read before either SDK is configured so both configure steps and their logging see the new
      // setting.
      debugLogsEnabled = readBoolean(config, "enableDebugLogs")
      if (debugLogsEnabled) {
        Log.d(
          TAG,
          "configure() invoked hasConfig=${config != null} keys=${configKeys(config)} hasActiveReactInstance=${appContext.hasActiveReactInstance()}",
        )
      }
      // Facebook is set up before TikTok; if Facebook throws, TikTok is not attempted and the
      // promise is rejected.
      configureFacebook(config)
      configureTikTok(config)
      // Resolves true even when a provider was skipped for blank keys; only a thrown exception
      // rejects.
      promise.resolve(true)
    } catch (error: Exception) {
      Log.w(TAG, "configure() failed error=${error.message}", error)
      promise.reject("MARKETING_ANALYTICS_CONFIG_ERROR", error)
    }
  }

  @ReactMethod
  fun getDiagnostics(promise: Promise) {
    try {
      val diagnostics = Arguments.createMap()
      appendDiagnostics(diagnostics)
      if (debugLogsEnabled) {
        Log.d(
          TAG,
          "getDiagnostics() invoked moduleReady=true tikTokConfigured=$tikTokConfigured isInitialized=${TikTokBusinessSdk.isInitialized()} appId=${safeTikTokValue { TikTokBusinessSdk.getAppId() }} ttAppId=${safeTikTokValue { TikTokBusinessSdk.getTTAppId() }} testEventCode=${safeTikTokValue { TikTokBusinessSdk.getTestEventCode() }}",
        )
      }
      promise.resolve(diagnostics)
    } catch (error: Exception) {
      Log.w(TAG, "getDiagnostics() failed error=${error.message}", error)
      promise.reject("MARKETING_ANALYTICS_DIAGNOSTICS_ERROR", error)
    }
  }

  @ReactMethod
  fun trackEvent(eventName: String, parameters: ReadableMap?) {
    try {
      // Every bridge number becomes a Double here, which the helpers below rely on when they
      // coerce values.
      val payload = readableMapToAnyMap(parameters)
      if (debugLogsEnabled) {
        Log.d(TAG, "trackEvent received event=$eventName")
      }
      trackAppsFlyerEvent(eventName, payload)
      trackFacebookEvent(eventName, payload)
      trackTikTokEvent(eventName, payload)
    } catch (error: Exception) {
      Log.w(TAG, "trackEvent failed event=$eventName error=${error.message}")
    }
  }

  @ReactMethod
  fun identifyUser(payload: ReadableMap?) {
    val externalId = readString(payload, "externalId").trim()
    val userName = readString(payload, "userName").trim()
    val phone = normalizeMarketingPhone(readString(payload, "phone"))
    val email = normalizeMarketingEmail(readString(payload, "email"))

    if (facebookConfigured) {
      val userId =
        externalId.ifBlank {
          phone.ifBlank {
            email
          }
        }
      if (userId.isNotBlank()) {
        AppEventsLogger.setUserID(userId)
      }
      // Email, phone and external ID are passed in the positions used here, and every other
      // user-data slot is null; blank values become null rather than empty strings.
      AppEventsLogger.setUserData(
        email.takeIf { it.isNotBlank() },
        null,
        null,
        phone.takeIf { it.isNotBlank() },
        null,
        null,
        null,
        null,
        null,
        null,
        externalId.takeIf { it.isNotBlank() },
      )
    }
    if (AppsFlyerIntegration.isStarted()) {
      // AppsFlyer setters are wrapped so a failure is logged instead of escaping the bridge call.
      runCatching {
        val appsFlyerCustomerId =
          externalId.ifBlank {
            phone.ifBlank {
              email
            }
          }
        if (appsFlyerCustomerId.isNotBlank()) {
          AppsFlyerLib.getInstance().setCustomerUserId(appsFlyerCustomerId)
        }
        if (phone.isNotBlank()) {
          AppsFlyerLib.getInstance().setPhoneNumber(phone)
        }
        if (email.isNotBlank()) {
          AppsFlyerLib.getInstance().setUserEmails(email)
        }
      }.onFailure { error ->
        Log.w(TAG, "AF identify failed error=${error.message}")
      }
    }

    if (tikTokConfigured) {
      runCatching {
        // Trimmed or normalized values go to TikTok as empty strings when blank, never as null.
        TikTokBusinessSdk.identify(
          externalId.ifBlank { "" },
          userName.ifBlank { "" },
          phone.ifBlank { "" },
          email.ifBlank { "" },
        )
      }.onFailure { error ->
        Log.w(TAG, "TT identify failed error=${error.message}")
      }
    }
  }

  @ReactMethod
  fun logout() {
    if (facebookConfigured) {
      AppEventsLogger.clearUserID()
      AppEventsLogger.clearUserData()
    }
    if (AppsFlyerIntegration.isStarted()) {
      runCatching {
        AppsFlyerLib.getInstance().setCustomerUserId("")
        AppsFlyerLib.getInstance().setPhoneNumber("")
      }.onFailure { error ->
        Log.w(TAG, "AF logout failed error=${error.message}")
      }
    }
    if (tikTokConfigured) {
      TikTokBusinessSdk.logout()
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {
    // Only subscriptions to the attribution event are counted; other event names change nothing.
    if (eventName != APPS_FLYER_ATTRIBUTION_EVENT) {
      return
    }
    appsFlyerListenerCount += 1
    // Each new subscription tries to deliver queued events; the flush does nothing unless a React
    // instance is also active.
    flushPendingAppsFlyerEvents(reason = "js_listener_attached")
  }

  @ReactMethod
  fun removeListeners(count: Int) {
    // The count is not tied to an event name. For example, removing 3 when the count is 2 gives
    // max(0, -1) = 0.
    if (count <= 0) {
      return
    }
    appsFlyerListenerCount = max(0, appsFlyerListenerCount - count)
  }

  /**
   * Requires both facebookAppId and facebookClientToken. If the application context is not an
   * Application, it returns without setting facebookConfigured, so a later configure call tries
   * again.
   */
  private fun configureFacebook(config: ReadableMap?) {
    if (facebookConfigured) {
      return
    }
    val appId = readString(config, "facebookAppId")
    val clientToken = readString(config, "facebookClientToken")
    if (appId.isBlank() || clientToken.isBlank()) {
      if (debugLogsEnabled) {
        Log.d(TAG, "Facebook config skipped because appId/clientToken is blank")
      }
      return
    }

    val application = appContext.applicationContext as? Application ?: return
    // The ID and token are set before fullyInitialize, and the app is activated before the logger
    // is created from the same Application.
    FacebookSdk.setApplicationId(appId)
    FacebookSdk.setClientToken(clientToken)
    FacebookSdk.setIsDebugEnabled(debugLogsEnabled)
    if (debugLogsEnabled) {
      FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS)
    }
    val displayName = readString(config, "facebookDisplayName")
    if (displayName.isNotBlank()) {
      FacebookSdk.setApplicationName(displayName)
    }
    FacebookSdk.setAutoInitEnabled(true)
    FacebookSdk.setAutoLogAppEventsEnabled(true)
    FacebookSdk.setAdvertiserIDCollectionEnabled(true)
    FacebookSdk.fullyInitialize()
    AppEventsLogger.activateApp(application)
    facebookLogger = AppEventsLogger.newLogger(application.applicationContext)
    // Set last, so an exception in any earlier SDK call leaves Facebook unconfigured and allows a
    // retry.
    facebookConfigured = true
    if (debugLogsEnabled) {
      Log.d(TAG, "Facebook configured appId=$appId displayName=${displayName}")
    }
  }

  /**
   * Both tikTokEventsAppId and tikTokAppId are required; the access token is optional and only
   * chooses which TTConfig constructor is used.
   */
  private fun configureTikTok(config: ReadableMap?) {
    if (tikTokConfigured) {
      if (debugLogsEnabled) {
        Log.d(
          TAG,
          "configureTikTok skipped alreadyConfigured=true isInitialized=${TikTokBusinessSdk.isInitialized()}",
        )
      }
      return
    }
    val ttAppId = readString(config, "tikTokEventsAppId")
    if (ttAppId.isBlank()) {
      if (debugLogsEnabled) {
        Log.d(TAG, "configureTikTok skipped because tikTokEventsAppId is blank")
      }
      return
    }

    val appId = readString(config, "tikTokAppId")
    if (appId.isBlank()) {
      if (debugLogsEnabled) {
        Log.d(TAG, "configureTikTok skipped because tikTokAppId is blank")
      }
      return
    }
    val accessToken = readString(config, "tikTokAccessToken")
    val ttConfig = if (accessToken.isNotBlank()) {
      TikTokBusinessSdk.TTConfig(appContext.applicationContext, accessToken)
    } else {
      TikTokBusinessSdk.TTConfig(appContext.applicationContext)
    }.setAppId(appId).setTTAppId(ttAppId)

    // Test mode has its own flag and does not depend on enableDebugLogs.
    if (readBoolean(config, "enableTikTokTestMode")) {
      ttConfig.openDebugMode()
    }

    // The callback only logs; the outcome is not stored, so diagnostics report
    // TikTokBusinessSdk.isInitialized() separately from tikTokConfigured.
    TikTokBusinessSdk.initializeSdk(
      ttConfig,
      object : TikTokBusinessSdk.TTInitCallback {
        override fun success() {
          if (debugLogsEnabled) {
            Log.d(
              TAG,
              "TikTok initialize succeeded appId=$appId ttAppId=$ttAppId isInitialized=${TikTokBusinessSdk.isInitialized()}",
            )
          }
        }

        override fun fail(code: Int, msg: String?) {
          Log.w(
            TAG,
            "TikTok initialize failed code=$code appId=$appId ttAppId=$ttAppId message=${msg.orEmpty()}",
          )
        }
      },
    )
    TikTokBusinessSdk.startTrack()
    tikTokConfigured = true
    if (debugLogsEnabled) {
      Log.d(
        TAG,
        "TikTok configure requested appId=$appId ttAppId=$ttAppId isInitialized=${TikTokBusinessSdk.isInitialized()}",
      )
    }
  }

  /**
   * AppsFlyer and TikTok values are read from the SDKs themselves, while facebookConfigured and
   * tikTokConfigured are this module's own flags.
   */
  private fun appendDiagnostics(diagnostics: WritableMap) {
    diagnostics.putBoolean("modulePresent", true)
    diagnostics.putBoolean("hasActiveReactInstance", appContext.hasActiveReactInstance())
    diagnostics.putBoolean("appsFlyerConfigured", AppsFlyerIntegration.isStarted())
    diagnostics.putBoolean("appsFlyerDevKeyConfigured", AppsFlyerIntegration.isDevKeyConfigured())
    diagnostics.putString("appsFlyerSdkVersion", safeAppsFlyerValue { AppsFlyerLib.getInstance().sdkVersion })
    diagnostics.putString("appsFlyerUID", safeAppsFlyerValue { AppsFlyerLib.getInstance().getAppsFlyerUID(appContext.applicationContext) })
    diagnostics.putBoolean("facebookConfigured", facebookConfigured)
    diagnostics.putBoolean("tikTokConfigured", tikTokConfigured)
    diagnostics.putBoolean("tikTokInitialized", safeTikTokBoolean { TikTokBusinessSdk.isInitialized() })
    diagnostics.putString("tikTokAppId", safeTikTokValue { TikTokBusinessSdk.getAppId() })
    diagnostics.putString("tikTokEventsAppId", safeTikTokValue { TikTokBusinessSdk.getTTAppId() })
    diagnostics.putString("tikTokTestEventCode", safeTikTokValue { TikTokBusinessSdk.getTestEventCode() })
  }

  /**
   * Skips when AppsFlyerIntegration has not started. Otherwise it maps the event name and values
   * and logs the event with a listener that only writes log lines.
   */
  private fun trackAppsFlyerEvent(eventName: String, params: Map<String, Any?>) {
    if (!AppsFlyerIntegration.isStarted()) {
      if (debugLogsEnabled) {
        Log.d(TAG, "AF track skipped notConfigured event=$eventName")
      }
      return
    }

    val appsFlyerEventName = resolveAppsFlyerEventName(eventName)
    val eventValues = buildAppsFlyerEventValues(eventName, params)
    if (debugLogsEnabled) {
      Log.d(TAG, "AF track event=$appsFlyerEventName values=$eventValues")
    }
    AppsFlyerLib.getInstance().logEvent(
      appContext.applicationContext,
      appsFlyerEventName,
      eventValues,
      object : AppsFlyerRequestListener {
        override fun onSuccess() {
          if (debugLogsEnabled) {
            Log.d(TAG, "AF track succeeded event=$appsFlyerEventName")
          }
        }

        override fun onError(errorCode: Int, errorDesc: String) {
          Log.w(TAG, "AF track failed event=$appsFlyerEventName code=$errorCode message=$errorDesc")
        }
      },
    )
  }

  /**
   * Uses Facebook's standard event names for five known events and passes any other name through.
   * A "Purchase" without a numeric value returns before anything is logged or flushed.
   */
  private fun trackFacebookEvent(eventName: String, params: Map<String, Any?>) {
    if (!facebookConfigured) {
      return
    }
    // Falls back to a new logger if configureFacebook did not store one, and keeps it for later
    // calls.
    val logger = facebookLogger ?: AppEventsLogger.newLogger(appContext.applicationContext).also { facebookLogger = it }
    val bundle = buildFacebookBundle(params)
    val value = asDouble(params["value"])
    if (debugLogsEnabled) {
      Log.d(TAG, "FB track event=$eventName bundle=$bundle")
    }

    when (eventName) {
      "ViewContent" -> logger.logEvent("fb_mobile_content_view", bundle)
      "InitiateCheckout" -> logger.logEvent("fb_mobile_initiated_checkout", bundle)
      "AddToCart" -> logger.logEvent("fb_mobile_add_to_cart", bundle)
      "Purchase" -> {
        if (value != null) {
          // A missing or unrecognized currency becomes TWD through resolveCurrency.
          logger.logPurchase(
            BigDecimal.valueOf(value),
            resolveCurrency(params["currency"]),
            bundle,
          )
        } else {
          return
        }
      }
      "CompleteRegistration" -> logger.logEvent("fb_mobile_complete_registration", bundle)
      else -> {
        // For unknown events, a numeric value uses the value-to-sum overload; with no value, the
        // bundle is passed only when it has entries.
        if (value != null) {
          logger.logEvent(eventName, value, bundle)
        } else if (!bundle.isEmpty) {
          logger.logEvent(eventName, bundle)
        } else {
          logger.logEvent(eventName)
        }
      }
    }
    // Flushes after every tracked event so it is sent without waiting for SDK batching.
    logger.flush()
  }

  /**
   * Purchase, checkout, add-to-cart and view-content events are built as typed content events.
   * Registration and login use TikTok's predefined event names, and any other name becomes a
   * custom event. A blank eventId selects the builder overload without an ID.
   */
  private fun trackTikTokEvent(eventName: String, params: Map<String, Any?>) {
    if (!tikTokConfigured) {
      if (debugLogsEnabled) {
        Log.d(TAG, "TT track skipped notConfigured event=$eventName")
      }
      return
    }
    val eventId = asString(params["eventId"]).takeIf { it.isNotBlank() }
    if (debugLogsEnabled) {
      Log.d(TAG, "TT track event=$eventName eventId=${eventId.orEmpty()}")
    }

    when (eventName) {
      "ViewContent" -> {
        val builder =
          if (eventId.isNullOrBlank()) {
            TTViewContentEvent.newBuilder()
          } else {
            TTViewContentEvent.newBuilder(eventId)
          }
        buildTikTokContentEvent(builder, params)
      }
      "InitiateCheckout" -> {
        val builder =
          if (eventId.isNullOrBlank()) {
            TTCheckoutEvent.newBuilder()
          } else {
            TTCheckoutEvent.newBuilder(eventId)
          }
        buildTikTokContentEvent(builder, params)
      }
      "AddToCart" -> {
        val builder =
          if (eventId.isNullOrBlank()) {
            TTAddToCartEvent.newBuilder()
          } else {
            TTAddToCartEvent.newBuilder(eventId)
          }
        buildTikTokContentEvent(builder, params)
      }
      "Purchase" -> {
        val builder =
          if (eventId.isNullOrBlank()) {
            TTPurchaseEvent.newBuilder()
          } else {
            TTPurchaseEvent.newBuilder(eventId)
          }
        buildTikTokContentEvent(builder, params)
      }
      "CompleteRegistration" ->
        buildTikTokCustomEvent(
          EventName.REGISTRATION.toString(),
          params,
          eventId,
        )
      "Login" ->
        buildTikTokCustomEvent(
          EventName.LOGIN.toString(),
          params,
          eventId,
        )
      else ->
        buildTikTokCustomEvent(
          eventName,
          params,
          eventId,
        )
    }
    // Flushes after every tracked event.
    TikTokBusinessSdk.flush()
    if (debugLogsEnabled) {
      Log.d(TAG, "TT flush requested event=$eventName eventId=${eventId.orEmpty()}")
    }
  }

  /**
   * Copies currency, value, content ID, order ID and contents into the builder, then tracks the
   * built event. An unknown currency code falls back to TWD.
   */
  private fun buildTikTokContentEvent(
    builder: TTContentsEvent.Builder,
    params: Map<String, Any?>,
  ) {
    val currency = asString(params["currency"])
    if (currency.isNotBlank()) {
      builder.setCurrency(resolveTikTokCurrency(currency))
    }
    asDouble(params["value"])?.let { builder.setValue(it) }
    val contentId = asString(params["contentId"])
    if (contentId.isNotBlank()) {
      builder.setContentId(contentId)
    }
    val orderId = asString(params["orderId"]).takeIf { it.isNotBlank() }
    if (orderId != null) {
      // The order ID is added under both key spellings.
      builder.addProperty("order_id", orderId)
      builder.addProperty("orderId", orderId)
    }

    val contents = buildTikTokContents(params)
    if (contents.isNotEmpty()) {
      builder.setContents(*contents.toTypedArray())
    }

    TikTokBusinessSdk.trackTTEvent(builder.build())
  }

  /**
   * Only keys in allowedKeys are sent as properties. For example, {value: 12.0, foo: "x", eventId:
   * "e1"} adds just value=12.0, and eventId goes to the builder instead.
   */
  private fun buildTikTokCustomEvent(
    eventName: String,
    params: Map<String, Any?>,
    eventId: String?,
  ) {
    val allowedKeys =
      setOf(
        "currency",
        "value",
        "contentId",
        "orderId",
        "order_id",
        "numItems",
        "externalId",
        "external_id",
        "phone",
        "email",
      )
    val builder =
      if (eventId.isNullOrBlank()) {
        TTBaseEvent.newBuilder(eventName)
      } else {
        TTBaseEvent.newBuilder(eventName, eventId)
      }

    params.forEach { (key, rawValue) ->
      if (key == "eventId" || rawValue == null || key !in allowedKeys) {
        return@forEach
      }
      // The typed branches choose the matching addProperty overload; JSONObject and JSONArray from
      // nested values, and stringified leftovers, fall through to the generic overload.
      when (val value = toTikTokJsonValue(rawValue) ?: return@forEach) {
        is String -> builder.addProperty(key, value)
        is Boolean -> builder.addProperty(key, value)
        is Int -> builder.addProperty(key, value)
        is Long -> builder.addProperty(key, value)
        is Double -> builder.addProperty(key, value)
        else -> builder.addProperty(key, value)
      }
    }

    TikTokBusinessSdk.trackTTEvent(builder.build())
  }

  /**
   * Maps generic event names to AppsFlyer names; screen_view and any unlisted name pass through
   * unchanged.
   */
  private fun resolveAppsFlyerEventName(eventName: String): String {
    return when (eventName) {
      "ViewContent" -> "af_content_view"
      "InitiateCheckout" -> "af_initiated_checkout"
      "Purchase" -> "af_purchase"
      "AddToCart" -> "af_add_to_cart"
      "AddToWishlist" -> "af_add_to_wishlist"
      "CompleteRegistration" -> "af_complete_registration"
      "Login" -> "af_login"
      "screen_view" -> "screen_view"
      else -> eventName
    }
  }

  /**
   * Insertion order follows the statements below. Revenue and price are set only for "Purchase".
   */
  private fun buildAppsFlyerEventValues(eventName: String, params: Map<String, Any?>): Map<String, Any?> {
    val values = linkedMapOf<String, Any?>()
    asString(params["eventId"]).takeIf { it.isNotBlank() }?.let { values["event_id"] = it }
    asString(params["externalId"]).takeIf { it.isNotBlank() }?.let { values["external_id"] = it }
    asString(params["phone"]).takeIf { it.isNotBlank() }?.let { values["phone"] = it }
    asString(params["email"]).takeIf { it.isNotBlank() }?.let { values["email"] = it }
    asString(params["contentId"]).takeIf { it.isNotBlank() }?.let { values["af_content_id"] = it }
    asString(params["orderId"]).takeIf { it.isNotBlank() }?.let { values["af_order_id"] = it }
    asString(params["currency"]).takeIf { it.isNotBlank() }?.let { values["af_currency"] = it }
    if (eventName == "Purchase") {
      asDouble(params["value"])?.let {
        values["af_revenue"] = it
        values["af_price"] = it
      }
    }
    // numItems is truncated, so 2.7 becomes quantity 2.
    asInt(params["numItems"])?.let { values["af_quantity"] = it }

    val afContents = buildAppsFlyerContentList(params)
    if (afContents.isNotEmpty()) {
      values["af_content_list"] = afContents
      // af_content_ids lists the id of each content item, in the same order.
      val contentIds =
        afContents.mapNotNull { item ->
          asString(item["id"]).takeIf { it.isNotBlank() }
        }
      if (contentIds.isNotEmpty()) {
        values["af_content_ids"] = contentIds
      }
    }
    return values
  }

  /**
   * Uses entries in contents that are maps with a non-blank contentId. If none qualify, it builds
   * one item from the top-level contentId, value and numItems; for example, contentId "A1", value
   * 9.5 and numItems 2 give [{id: A1, price: 9.5, quantity: 2}].
   */
  private fun buildAppsFlyerContentList(params: Map<String, Any?>): List<Map<String, Any?>> {
    val rawContents = asList(params["contents"])
    val contentList =
      rawContents.mapNotNull { raw ->
        val item = raw as? Map<*, *> ?: return@mapNotNull null
        val contentId = asString(item["contentId"]).trim()
        if (contentId.isEmpty()) {
          return@mapNotNull null
        }
        buildMap<String, Any?> {
          put("id", contentId)
          asDouble(item["price"])?.let { put("price", it) }
          asInt(item["quantity"])?.let { put("quantity", it) }
        }
      }
    if (contentList.isNotEmpty()) {
      return contentList
    }

    val primaryContentId = asString(params["contentId"]).trim()
    if (primaryContentId.isEmpty()) {
      return emptyList()
    }
    return listOf(
      buildMap {
        put("id", primaryContentId)
        asDouble(params["value"])?.let { put("price", it) }
        asInt(params["numItems"])?.let { put("quantity", it) }
      },
    )
  }

  /**
   * Blank strings are left out. When value is numeric it is stored under "_valueToSum";
   * fb_content_ids joins the list's content IDs with commas, such as "A1,B2".
   */
  private fun buildFacebookBundle(params: Map<String, Any?>): Bundle {
    val bundle = Bundle()
    asString(params["eventId"]).takeIf { it.isNotBlank() }?.let { bundle.putString("event_id", it) }
    asString(params["externalId"]).takeIf { it.isNotBlank() }?.let { bundle.putString("external_id", it) }
    asString(params["phone"]).takeIf { it.isNotBlank() }?.let { bundle.putString("phone", it) }
    asString(params["email"]).takeIf { it.isNotBlank() }?.let { bundle.putString("email", it) }
    asString(params["contentId"]).takeIf { it.isNotBlank() }?.let { bundle.putString("fb_content_id", it) }
    asString(params["orderId"]).takeIf { it.isNotBlank() }?.let { bundle.putString("fb_order_id", it) }
    asString(params["currency"]).takeIf { it.isNotBlank() }?.let { bundle.putString("fb_currency", it) }
    asDouble(params["value"])?.let { bundle.putDouble("_valueToSum", it) }
    asInt(params["numItems"])?.let { bundle.putInt("fb_num_items", it) }

    val contentList = asList(params["contents"])
    val contentJson = buildContentJson(contentList)
    if (contentJson.isNotBlank()) {
      bundle.putString("fb_content", contentJson)
    }
    val contentIds =
      contentList
        .mapNotNull { value ->
          (value as? Map<*, *>)?.get("contentId")?.let { asString(it) }.takeIf { !it.isNullOrBlank() }
        }
    if (contentIds.isNotEmpty()) {
      bundle.putString("fb_content_ids", contentIds.joinToString(","))
    }

    return bundle
  }

  /**
   * Unlike the AppsFlyer list, items without an id are kept if they have a quantity or price;
   * items with none of the three are skipped. An empty string means there is nothing to add.
   */
  private fun buildContentJson(contents: List<Any?>): String {
    if (contents.isEmpty()) {
      return ""
    }
    val jsonArray = JSONArray()
    contents.forEach { raw ->
      val item = raw as? Map<*, *> ?: return@forEach
      val contentId = asString(item["contentId"])
      val quantity = asInt(item["quantity"])
      val price = asDouble(item["price"])
      val jsonItem = JSONObject()
      if (contentId.isNotBlank()) {
        jsonItem.put("id", contentId)
      }
      if (quantity != null) {
        jsonItem.put("quantity", quantity)
      }
      if (price != null) {
        jsonItem.put("item_price", price)
      }
      if (jsonItem.length() > 0) {
        jsonArray.put(jsonItem)
      }
    }
    return if (jsonArray.length() > 0) jsonArray.toString() else ""
  }

  /**
   * Queues when no React instance is active or no JS listener is counted. If emitting throws, the
   * event is queued again so a later flush can retry it.
   */
  private fun emitAppsFlyerEvent(type: String, data: Map<String, Any?>) {
    if (shouldQueueAppsFlyerEvent()) {
      enqueuePendingAppsFlyerEvent(type, data)
      if (debugLogsEnabled) {
        Log.d(
          TAG,
          "AF queue attribution event type=$type hasActiveReactInstance=${appContext.hasActiveReactInstance()} listenerCount=$appsFlyerListenerCount",
        )
      }
      return
    }

    val payload = Arguments.createMap()
    payload.putString("type", type)
    payload.putMap("data", toWritableMap(data))
    runCatching {
      appContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(APPS_FLYER_ATTRIBUTION_EVENT, payload)
    }.onFailure { error ->
      enqueuePendingAppsFlyerEvent(type, data)
      Log.w(TAG, "AF emit attribution event failed type=$type error=${error.message}")
    }
  }

  private fun shouldQueueAppsFlyerEvent(): Boolean {
    // Both conditions are needed: an active instance without a subscriber would drop the event,
    // and a subscriber without an instance cannot receive it.
    return !appContext.hasActiveReactInstance() || appsFlyerListenerCount <= 0
  }

  private fun enqueuePendingAppsFlyerEvent(type: String, data: Map<String, Any?>) {
    synchronized(appsFlyerEventLock) {
      // Drops the oldest event once the queue is full.
      if (pendingAppsFlyerEvents.size >= MAX_PENDING_APPS_FLYER_EVENTS) {
        pendingAppsFlyerEvents.removeAt(0)
      }
      // toMap copies only the top-level entries, so nested maps and lists are still shared with
      // the caller.
      pendingAppsFlyerEvents.add(
        QueuedAppsFlyerEvent(
          type = type,
          data = data.toMap(),
        ),
      )
    }
  }

  /**
   * The snapshot is taken and the queue cleared under the lock, but events are emitted outside it,
   * because emitAppsFlyerEvent may take the same lock again to requeue an event.
   */
  private fun flushPendingAppsFlyerEvents(reason: String) {
    if (shouldQueueAppsFlyerEvent()) {
      return
    }
    val queuedEvents =
      synchronized(appsFlyerEventLock) {
        if (pendingAppsFlyerEvents.isEmpty()) {
          // Returning from inside synchronized releases the lock before leaving the function.
          return
        }
        val snapshot = pendingAppsFlyerEvents.toList()
        pendingAppsFlyerEvents.clear()
        snapshot
      }
    if (debugLogsEnabled) {
      Log.d(
        TAG,
        "AF flush pending attribution events count=${queuedEvents.size} reason=$reason",
      )
    }
    queuedEvents.forEach { event ->
      emitAppsFlyerEvent(event.type, event.data)
    }
  }

  /**
   * Keys are stringified and trimmed, and null or blank keys are dropped. If two keys trim to the
   * same string, such as " a" and "a", the later entry wins.
   */
  private fun Map<*, *>.toStringKeyMap(): Map<String, Any?> {
    return entries.mapNotNull { (key, value) ->
      val normalizedKey = key?.toString()?.trim().orEmpty()
      if (normalizedKey.isEmpty()) null else normalizedKey to value
    }.toMap()
  }

  private fun toWritableMap(data: Map<String, Any?>): WritableMap {
    val writable = Arguments.createMap()
    data.forEach { (key, value) ->
      val normalizedKey = key.trim()
      if (normalizedKey.isEmpty()) {
        return@forEach
      }
      putWritableValue(writable, normalizedKey, value)
    }
    return writable
  }

  /**
   * Long, Float and other Number types are sent as doubles; Longs above 2^53 lose precision.
   * Unsupported objects are sent as their toString text.
   */
  private fun toWritableArray(values: List<*>): WritableArray {
    val writable = Arguments.createArray()
    values.forEach { value ->
      when (value) {
        null -> writable.pushNull()
        is Boolean -> writable.pushBoolean(value)
        is Int -> writable.pushInt(value)
        is Long -> writable.pushDouble(value.toDouble())
        is Float -> writable.pushDouble(value.toDouble())
        is Double -> writable.pushDouble(value)
        is Number -> writable.pushDouble(value.toDouble())
        is String -> writable.pushString(value)
        is Map<*, *> -> writable.pushMap(toWritableMap(value.toStringKeyMap()))
        is List<*> -> writable.pushArray(toWritableArray(value))
        else -> writable.pushString(value.toString())
      }
    }
    return writable
  }

  /**
   * Same conversion as toWritableArray, applied to a single map entry.
   */
  private fun putWritableValue(map: WritableMap, key: String, value: Any?) {
    when (value) {
      null -> map.putNull(key)
      is Boolean -> map.putBoolean(key, value)
      is Int -> map.putInt(key, value)
      is Long -> map.putDouble(key, value.toDouble())
      is Float -> map.putDouble(key, value.toDouble())
      is Double -> map.putDouble(key, value)
      is Number -> map.putDouble(key, value.toDouble())
      is String -> map.putString(key, value)
      is Map<*, *> -> map.putMap(key, toWritableMap(value.toStringKeyMap()))
      is List<*> -> map.putArray(key, toWritableArray(value))
      else -> map.putString(key, value.toString())
    }
  }

  /**
   * Follows the same rules as buildAppsFlyerContentList, including the single-item fallback from
   * top-level fields; prices are narrowed to Float for TTContentParams.
   */
  private fun buildTikTokContents(params: Map<String, Any?>): List<TTContentParams> {
    val rawContents = asList(params["contents"])
    val contents =
      rawContents.mapNotNull { raw ->
        val item = raw as? Map<*, *> ?: return@mapNotNull null
        val contentId = asString(item["contentId"]).trim()
        if (contentId.isEmpty()) {
          return@mapNotNull null
        }
        TTContentParams.Builder()
          .setContentId(contentId)
          .apply {
            asDouble(item["price"])?.let { setPrice(it.toFloat()) }
            asInt(item["quantity"])?.let { setQuantity(it) }
          }
          .build()
      }
    if (contents.isNotEmpty()) {
      return contents
    }

    val primaryContentId = asString(params["contentId"]).trim()
    if (primaryContentId.isEmpty()) {
      return emptyList()
    }
    return listOf(
      TTContentParams.Builder()
        .setContentId(primaryContentId)
        .apply {
          asDouble(params["value"])?.let { setPrice(it.toFloat()) }
          asInt(params["numItems"])?.let { setQuantity(it) }
        }
        .build(),
    )
  }

  /**
   * A blank code, or one that Currency.getInstance rejects, falls back to TWD.
   */
  private fun resolveCurrency(rawValue: Any?): Currency {
    val currencyCode = asString(rawValue).ifBlank { "TWD" }
    return runCatching { Currency.getInstance(currencyCode) }.getOrDefault(Currency.getInstance("TWD"))
  }

  private fun resolveTikTokCurrency(rawValue: String): TTContentsEventConstants.Currency {
    return runCatching {
      // The code is uppercased before the enum lookup, so "usd" resolves to USD; unknown codes
      // fall back to TWD.
      TTContentsEventConstants.Currency.valueOf(rawValue.uppercase(Locale.ROOT))
    }.getOrDefault(TTContentsEventConstants.Currency.TWD)
  }

  private fun normalizeMarketingEmail(value: String?): String {
    val normalized = value?.trim()?.lowercase().orEmpty()
    return if (normalized.contains("@")) normalized else ""
  }

  /**
   * Keeps only digits, then normalizes to one prefixed form or returns empty. For example, "+886
   * 912-345-678" stays "886912345678", "0912345678" becomes "886912345678", and "912345678"
   * becomes "886912345678".
   */
  private fun normalizeMarketingPhone(value: String?): String {
    val digits = value.orEmpty().filter { it.isDigit() }
    return when {
      Regex("^8869\\d{8}$").matches(digits) -> digits
      Regex("^09\\d{8}$").matches(digits) -> "886${digits.substring(1)}"
      Regex("^9\\d{8}$").matches(digits) -> "886$digits"
      else -> ""
    }
  }

  /**
   * Turns values into types TikTok properties accept: primitives stay as they are, other numbers
   * become Double, maps and lists become JSONObject and JSONArray recursively, and anything else
   * becomes its string.
   */
  private fun toTikTokJsonValue(rawValue: Any?): Any? {
    return when (rawValue) {
      null -> null
      is String, is Boolean, is Int, is Long, is Double -> rawValue
      is Float -> rawValue.toDouble()
      is Number -> rawValue.toDouble()
      is Map<*, *> ->
        JSONObject().apply {
          rawValue.forEach { (key, item) ->
            val normalizedKey = key?.toString()?.trim().orEmpty()
            if (normalizedKey.isNotEmpty()) {
              put(normalizedKey, toTikTokJsonValue(item))
            }
          }
        }
      is List<*> ->
        JSONArray().apply {
          rawValue.forEach { item ->
            put(toTikTokJsonValue(item))
          }
        }
      else -> rawValue.toString()
    }
  }

  /**
   * Converts recursively into insertion-ordered Kotlin values; every bridge number becomes a
   * Double, so an integer 3 arrives as 3.0.
   */
  private fun readableMapToAnyMap(map: ReadableMap?): Map<String, Any?> {
    if (map == null) {
      return emptyMap()
    }
    val output = linkedMapOf<String, Any?>()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      val key = iterator.nextKey()
      output[key] =
        when (map.getType(key)) {
          ReadableType.Null -> null
          ReadableType.Boolean -> map.getBoolean(key)
          ReadableType.Number -> map.getDouble(key)
          ReadableType.String -> map.getString(key)
          ReadableType.Map -> readableMapToAnyMap(map.getMap(key))
          ReadableType.Array -> readableArrayToList(map.getArray(key))
        }
    }
    return output
  }

  /**
   * Same conversion for arrays; a null array gives an empty list.
   */
  private fun readableArrayToList(array: ReadableArray?): List<Any?> {
    if (array == null) {
      return emptyList()
    }
    return buildList {
      for (index in 0 until array.size()) {
        add(
          when (array.getType(index)) {
            ReadableType.Null -> null
            ReadableType.Boolean -> array.getBoolean(index)
            ReadableType.Number -> array.getDouble(index)
            ReadableType.String -> array.getString(index)
            ReadableType.Map -> readableMapToAnyMap(array.getMap(index))
            ReadableType.Array -> readableArrayToList(array.getArray(index))
          },
        )
      }
    }
  }

  /**
   * A missing, null or failing string read gives "", and the result is trimmed.
   */
  private fun readString(map: ReadableMap?, key: String): String {
    if (map == null || !map.hasKey(key) || map.isNull(key)) {
      return ""
    }
    return runCatching { map.getString(key) }.getOrNull()?.trim().orEmpty()
  }

  /**
   * True only for Boolean true, a non-zero number, or the string "true" in any case. For example,
   * "TRUE" gives true, while the string "1" gives false.
   */
  private fun readBoolean(map: ReadableMap?, key: String): Boolean {
    if (map == null || !map.hasKey(key) || map.isNull(key)) {
      return false
    }
    return runCatching {
      when (map.getType(key)) {
        ReadableType.Boolean -> map.getBoolean(key)
        ReadableType.Number -> map.getDouble(key) != 0.0
        ReadableType.String -> map.getString(key)?.equals("true", ignoreCase = true) == true
        else -> false
      }
    }.getOrDefault(false)
  }

  /**
   * Strings are trimmed and numbers are stringified, so a bridge number 12 gives "12.0". Other
   * types give "".
   */
  private fun asString(value: Any?): String {
    return when (value) {
      null -> ""
      is String -> value.trim()
      is Number, is Boolean -> value.toString()
      else -> ""
    }
  }

  /**
   * Numeric strings are parsed, so "3.5" gives 3.5; unparsable strings and other types give null.
   */
  private fun asDouble(value: Any?): Double? {
    return when (value) {
      is Number -> value.toDouble()
      is String -> value.toDoubleOrNull()
      else -> null
    }
  }

  /**
   * Truncates toward zero, so 2.9 and "2.9" both give 2.
   */
  private fun asInt(value: Any?): Int? {
    return when (value) {
      is Number -> value.toInt()
      is String -> value.toDoubleOrNull()?.toInt()
      else -> null
    }
  }

  private fun asList(value: Any?): List<Any?> {
    // Any value that is not a List gives an empty list.
    return value as? List<Any?> ?: emptyList()
  }

  /**
   * Sorted key names are used only for the configure debug log line.
   */
  private fun configKeys(map: ReadableMap?): String {
    if (map == null) {
      return "[]"
    }
    val keys = mutableListOf<String>()
    val iterator = map.keySetIterator()
    while (iterator.hasNextKey()) {
      keys += iterator.nextKey()
    }
    return keys.sorted().joinToString(prefix = "[", postfix = "]")
  }

  /**
   * These helpers turn a throwing SDK read into "" or false so diagnostics still resolve.
   */
  private fun safeTikTokValue(read: () -> String?): String {
    return runCatching(read).getOrNull().orEmpty()
  }

  private fun safeTikTokBoolean(read: () -> Boolean?): Boolean {
    return runCatching(read).getOrNull() == true
  }

  private fun safeAppsFlyerValue(read: () -> String?): String {
    return runCatching(read).getOrNull().orEmpty()
  }

  private companion object {
    const val TAG = "MarketingAnalytics"
    /**
     * JavaScript must subscribe to exactly this name for addListener to count it and for emitted
     * events to reach it.
     */
    const val APPS_FLYER_ATTRIBUTION_EVENT = "MarketingAnalyticsAppsFlyerAttribution"
    /**
     * When the queue holds this many events, enqueuing another drops the oldest.
     */
    const val MAX_PENDING_APPS_FLYER_EVENTS = 20
  }
}
