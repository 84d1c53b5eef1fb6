/*
 * Connects the app to the AppsFlyer SDK and turns its callbacks and incoming deep-link intents
 * into AttributionEvent values built from plain maps and lists. start() reads the dev key,
 * attaches the deep-link and conversion listeners and sends the launch, and handleDeepLinkIntent()
 * acts only after that. Every event, whatever its source, passes through dispatchAttributionEvent.
 * Under one shared lock, it either fans the event out to registered listeners or queues it while
 * none exist. addAttributionListener drains that queue into the listener it registers.
 */
package com.vellatra.host

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult

import org.json.JSONArray
import org.json.JSONObject

object AppsFlyerIntegration {
    private const val TAG = "AppsFlyerIntegration"

    /**
     * Type is one of the tags dispatched in this object (raw_intent_received,
     * conversion_data_success, conversion_data_fail, app_open_attribution, attribution_failure,
     * deep_linking), and data is the converted payload for that tag.
     */
    data class AttributionEvent(
        val type: String,
        val data: Map<String, Any?>
    )

    /**
     * Guards both attributionListeners and pendingAttributionEvents, so registering and
     * dispatching see the two collections change together.
     */
    private val attributionEventLock = Any()
    /**
     * Insertion-ordered set: listeners are called in registration order, and adding the same
     * lambda instance twice keeps a single entry.
     */
    private val attributionListeners = linkedSetOf<(AttributionEvent) -> Unit>()
    /**
     * Filled only while no listener is registered, and emptied by the next addAttributionListener
     * call.
     */
    private val pendingAttributionEvents = mutableListOf<AttributionEvent>()

    /**
     * Volatile so that reads outside start(), such as in isStarted() and handleDeepLinkIntent(),
     * see the latest write.
     */
    @Volatile
    private var started = false

    @Volatile
    private var debugLoggingEnabled = false

    @Volatile
    private var devKeyConfigured = false

    /**
     * Returns false when the dev key resource is blank and true otherwise. The key and debug flags
     * are refreshed on every call, but the SDK is set up only on the first call with a non-blank
     * key. started becomes true once the launch is requested, not when onSuccess reports it.
     */
    fun start(application: Application, debugLogsEnabled: Boolean): Boolean {
        val devKey = application.getString(R.string.appsflyer_dev_key).trim()
        devKeyConfigured = devKey.isNotBlank()
        debugLoggingEnabled = debugLogsEnabled

        if (devKey.isBlank()) {
            if (debugLogsEnabled) {
                Log.d(TAG, "AppsFlyer start skipped because dev key is blank")
            }
            return false
        }

        if (started) {
            return true
        }

        val instance = AppsFlyerLib.getInstance()
        instance.setDebugLog(debugLogsEnabled)
        instance.setCurrencyCode("TWD")
        // Both listeners are attached before init and start, so they are in place before the
        // launch request is sent.
        instance.subscribeForDeepLink(buildDeepLinkListener())
        instance.init(
            devKey,
            buildConversionListener(),
            application.applicationContext
        )
        instance.start(
            application.applicationContext,
            devKey,
            object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    if (debugLogsEnabled) {
                        Log.d(TAG, "AppsFlyer launch sent successfully")
                    }
                }

                override fun onError(errorCode: Int, errorDescription: String) {
                    // Launch failures are logged at warning level even with debug logging off, and
                    // started still stays true.
                    Log.w(TAG, "AppsFlyer launch failed code=$errorCode message=$errorDescription")
                }
            }
        )
        started = true
        return true
    }

    /**
     * Does nothing before start() has run with a non-blank key, or when intent is null. The raw
     * intent event is dispatched before the SDK sees the intent, and it is dispatched even if
     * performOnDeepLinking then throws; that exception is logged, not rethrown.
     */
    fun handleDeepLinkIntent(intent: Intent?, context: Context) {
        if (!started || intent == null) {
            return
        }
        val rawIntentPayload = buildRawIntentPayload(intent)
        if (debugLoggingEnabled) {
            Log.d(TAG, "raw deep link intent=$rawIntentPayload")
        }
        dispatchAttributionEvent(
            type = "raw_intent_received",
            data = rawIntentPayload
        )
        runCatching {
            if (debugLoggingEnabled) {
                Log.d(TAG, "performOnDeepLinking data=${intent.dataString.orEmpty()}")
            }
            AppsFlyerLib.getInstance().performOnDeepLinking(intent, context.applicationContext)
        }.onFailure { error ->
            Log.w(TAG, "performOnDeepLinking failed error=${error.message}", error)
        }
    }

    /**
     * Registers listener and then replays to it, outside the lock, every event queued while no
     * listener existed, so only the first listener after a gap receives that backlog. The returned
     * function unregisters it, and calling it again changes nothing. Removing the last listener
     * makes later events queue again.
     */
    fun addAttributionListener(listener: (AttributionEvent) -> Unit): () -> Unit {
        val queuedEvents: List<AttributionEvent>
        synchronized(attributionEventLock) {
            attributionListeners += listener
            queuedEvents = pendingAttributionEvents.toList()
            pendingAttributionEvents.clear()
        }
        queuedEvents.forEach(listener)
        return {
            synchronized(attributionEventLock) {
                attributionListeners -= listener
            }
        }
    }

    fun isStarted(): Boolean = started

    fun isDevKeyConfigured(): Boolean = devKeyConfigured

    /**
     * Each callback becomes an event: null data turns into an empty map and a null error message
     * into an empty string under the error key. Both failure callbacks also log a warning.
     */
    private fun buildConversionListener(): AppsFlyerConversionListener = object : AppsFlyerConversionListener {
        override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
            dispatchAttributionEvent(
                type = "conversion_data_success",
                data = conversionData?.toMap() ?: emptyMap()
            )
        }

        override fun onConversionDataFail(errorMessage: String?) {
            Log.w(TAG, "AppsFlyer conversion data failed message=${errorMessage.orEmpty()}")
            dispatchAttributionEvent(
                type = "conversion_data_fail",
                data = mapOf("error" to errorMessage.orEmpty())
            )
        }

        override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
            dispatchAttributionEvent(
                type = "app_open_attribution",
                data = attributionData?.toMap() ?: emptyMap()
            )
        }

        override fun onAttributionFailure(errorMessage: String?) {
            Log.w(TAG, "AppsFlyer attribution failed message=${errorMessage.orEmpty()}")
            dispatchAttributionEvent(
                type = "attribution_failure",
                data = mapOf("error" to errorMessage.orEmpty())
            )
        }
    }

    /**
     * Only a FOUND result with a deep link produces a deep_linking event; other statuses are only
     * logged, and only when debug logging is on.
     */
    private fun buildDeepLinkListener(): DeepLinkListener = DeepLinkListener { result ->
        val status = result.status
        if (debugLoggingEnabled) {
            Log.d(TAG, "UDL result status=$status error=${result.error}")
        }
        if (status == DeepLinkResult.Status.FOUND && result.deepLink != null) {
            val payload = buildUnifiedDeepLinkPayload(result.deepLink!!)
            if (debugLoggingEnabled) {
                Log.d(TAG, "UDL payload=$payload")
            }
            dispatchAttributionEvent(
                type = "deep_linking",
                data = payload
            )
        }
    }

    /**
     * Starts from the click event JSON and fills gaps from the DeepLink getters, so non-blank
     * click event values win. pid and c repeat media source and campaign under short keys, while
     * is_deferred is always overwritten by put.
     */
    private fun buildUnifiedDeepLinkPayload(deepLink: DeepLink): Map<String, Any?> {
        return jsonObjectToMap(deepLink.clickEvent).toMutableMap().apply {
            putIfMissing("deep_link_value", deepLink.deepLinkValue)
            putIfMissing("media_source", deepLink.mediaSource)
            putIfMissing("campaign", deepLink.campaign)
            putIfMissing("campaign_id", deepLink.campaignId)
            putIfMissing("af_sub1", deepLink.getAfSub1())
            putIfMissing("af_sub2", deepLink.getAfSub2())
            putIfMissing("af_sub3", deepLink.getAfSub3())
            putIfMissing("af_sub4", deepLink.getAfSub4())
            putIfMissing("af_sub5", deepLink.getAfSub5())
            putIfMissing("match_type", deepLink.getMatchType())
            putIfMissing("http_referrer", deepLink.getClickHttpReferrer())
            putIfMissing("pid", deepLink.mediaSource)
            putIfMissing("c", deepLink.campaign)
            put("is_deferred", deepLink.isDeferred)
        }
    }

    /**
     * Example: if campaign maps to a blank string and value is " spring ", campaign becomes
     * "spring"; if campaign is already "summer", it stays. A null or blank value changes nothing.
     */
    private fun MutableMap<String, Any?>.putIfMissing(key: String, value: String?) {
        val normalizedValue = value?.trim().orEmpty()
        if (normalizedValue.isBlank()) {
            return
        }
        val currentValue = this[key]?.toString()?.trim().orEmpty()
        if (currentValue.isBlank()) {
            put(key, normalizedValue)
        }
    }

    /**
     * Missing parts become empty strings rather than nulls, so every key is always present. link
     * and source_url both carry the full data string, and has_data is true only when that string
     * is non-blank.
     */
    private fun buildRawIntentPayload(intent: Intent): Map<String, Any?> {
        val uri = intent.data
        return mapOf(
            "action" to intent.action.orEmpty(),
            "link" to intent.dataString.orEmpty(),
            "source_url" to intent.dataString.orEmpty(),
            "scheme" to uri?.scheme.orEmpty(),
            "host" to uri?.host.orEmpty(),
            "path" to uri?.path.orEmpty(),
            "query" to uri?.query.orEmpty(),
            "flags" to intent.flags,
            "categories" to (intent.categories?.toList() ?: emptyList()),
            "package_name" to intent.`package`.orEmpty(),
            "component" to (intent.component?.flattenToShortString() ?: ""),
            "extras" to bundleToMap(intent.extras),
            "query_parameters" to buildQueryParameterMap(uri),
            "has_data" to !intent.dataString.isNullOrBlank()
        )
    }

    private fun buildQueryParameterMap(uri: Uri?): Map<String, Any?> {
        if (uri == null) {
            return emptyMap()
        }
        // getQueryParameter returns the first value of a repeated name, so id=5&id=6 maps id to
        // "5" and drops the later value.
        return uri.queryParameterNames.associateWith(uri::getQueryParameter)
    }

    private fun bundleToMap(bundle: Bundle?): Map<String, Any?> {
        if (bundle == null) {
            return emptyMap()
        }
        // Nested bundles become maps through the recursion in bundleValueToAny.
        return bundle.keySet().associateWith { key ->
            bundleValueToAny(bundle.get(key))
        }
    }

    /**
     * Object arrays and lists become lists with each element converted. Primitive arrays such as
     * IntArray are not Array<*> and pass through unchanged, as do all other values.
     */
    private fun bundleValueToAny(value: Any?): Any? = when (value) {
        null -> null
        is Bundle -> bundleToMap(value)
        is Array<*> -> value.map(AppsFlyerIntegration::bundleValueToAny)
        is List<*> -> value.map(AppsFlyerIntegration::bundleValueToAny)
        else -> value
    }

    private fun jsonObjectToMap(jsonObject: JSONObject?): Map<String, Any?> {
        if (jsonObject == null) {
            return emptyMap()
        }
        // Nested objects and arrays become maps and lists through jsonValueToAny.
        return jsonObject.keys().asSequence().associateWith { key ->
            jsonValueToAny(jsonObject.opt(key))
        }
    }

    private fun jsonArrayToList(jsonArray: JSONArray?): List<Any?> {
        if (jsonArray == null) {
            return emptyList()
        }
        // The capacity equals the array length because every index adds one element, null
        // included.
        return buildList(jsonArray.length()) {
            for (index in 0 until jsonArray.length()) {
                add(jsonValueToAny(jsonArray.opt(index)))
            }
        }
    }

    private fun jsonValueToAny(value: Any?): Any? = when (value) {
        // JSONObject.NULL is the org.json sentinel for JSON null, and mapping it to null keeps
        // that object out of consumers' data.
        null, JSONObject.NULL -> null
        is JSONObject -> jsonObjectToMap(value)
        is JSONArray -> jsonArrayToList(value)
        else -> value
    }

    /**
     * Builds the event once, then either queues it or calls a snapshot of the listeners outside
     * the lock. A listener can therefore add or remove listeners without changing this iteration,
     * and one removed during dispatch still gets this event. An exception from a listener
     * propagates to the caller and skips the listeners after it.
     */
    private fun dispatchAttributionEvent(type: String, data: Map<String, Any?>) {
        val event = AttributionEvent(type = type, data = data)
        val listeners: List<(AttributionEvent) -> Unit>
        synchronized(attributionEventLock) {
            // Events are held until the first listener registers.
            if (attributionListeners.isEmpty()) {
                pendingAttributionEvents += event
                return
            }
            listeners = attributionListeners.toList()
        }
        listeners.forEach { listener -> listener(event) }
    }

}
