/*
 * Bridges push-service callbacks into React Native. Constructing the module stores its React
 * context in a process-wide weak reference, and the static emit uses that reference to turn a
 * Kotlin map into a JavaScript event. getClientId reads the id back from the getui_prefs
 * preferences file, which this module never writes. Because the reference lives in the companion,
 * the most recently constructed module wins, and emit delivers only between construction and React
 * teardown.
 */
package com.vellatra.host

import android.content.Context
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference

/**
 * Exposed to JavaScript as "GetuiBridgeModule"; forwards Getui push events and reads the stored
 * client id.
 */
class GetuiBridgeModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  init {
    // Overwrites any earlier context, so after a reload emit targets the newest instance.
    reactContextRef = WeakReference(reactContext)
  }

  override fun getName(): String = "GetuiBridgeModule"

  /**
   * Resolves the id that MallGetuiIntentService stored, or "" before one was received.
   */
  @ReactMethod
  fun getClientId(promise: Promise) {
    val prefs = reactApplicationContext.getSharedPreferences("getui_prefs", Context.MODE_PRIVATE)
    promise.resolve(prefs.getString("client_id", null).orEmpty())
  }

  companion object {
    private const val TAG = "GetuiBridgeModule"

    // Weak so a push callback does not keep a torn-down React context alive.
    @Volatile
    private var reactContextRef: WeakReference<ReactApplicationContext>? = null

    /**
     * Push services run outside React, so the event is only logged while no React instance is
     * active.
     */
    fun emit(eventName: String, params: Map<String, Any?>) {
      val reactContext = reactContextRef?.get()
      if (reactContext == null || !reactContext.hasActiveReactInstance()) {
        Log.d(TAG, "emit skipped without active React instance event=$eventName")
        return
      }
      val payload = Arguments.createMap()
      params.forEach { (key, value) ->
        when (value) {
          null -> payload.putNull(key)
          is Boolean -> payload.putBoolean(key, value)
          is Number -> payload.putDouble(key, value.toDouble())
          else -> payload.putString(key, value.toString())
        }
      }
      reactContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
        .emit(eventName, payload)
    }
  }
}
