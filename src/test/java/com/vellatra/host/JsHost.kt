/*
 * Test harness shared by all tests. launch runs MainActivity through Robolectric's lifecycle,
 * which starts the React instance, and the other members reach that instance through the
 * application's ReactNativeHost. Every member except launch and jsMap throws a
 * NullPointerException when no React context is current, that is, before launch or after the
 * activity is destroyed.
 */
package com.vellatra.host

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Plays Android and JavaScript around the app: launches MainActivity as Android does, and reaches
 * the running React context, its native modules and the events sent to JavaScript as React Native
 * code does.
 */
object JsHost {
  fun launch(link: String? = null): ActivityController<MainActivity> {
    // No link means a null intent, so Robolectric builds its default intent for the activity.
    val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
    // setup runs create, start, postCreate, resume and visible, so MainActivity.onCreate has
    // already built the React context when this returns.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  val reactContext: ReactApplicationContext
    get() = (RuntimeEnvironment.getApplication() as ReactApplication)
      .reactNativeHost.reactInstanceManager.currentReactContext!!

  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = reactContext.getNativeModule(name) as T

  val events: List<Pair<String, Any?>>
    get() = (reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      as DeviceEventManagerModule.RecordingEventEmitter).events

  /** Builds the map that JavaScript would pass: numbers arrive as Double, lists as arrays. */
  fun jsMap(vararg entries: Pair<String, Any?>): ReadableMap =
    Arguments.createMap().apply { entries.forEach { (key, value) -> put(key, value) } }

  private fun WritableMap.put(key: String, value: Any?) {
    // Covers the shapes JavaScript sends. Integers become doubles and nested maps recurse through
    // jsMap. Every list element must itself be a map or the cast throws. Values of any other type,
    // such as a Char, are skipped.
    when (value) {
      null -> putNull(key)
      is String -> putString(key, value)
      is Boolean -> putBoolean(key, value)
      is Number -> putDouble(key, value.toDouble())
      is Map<*, *> -> putMap(key, jsMap(value))
      is List<*> -> putArray(key, Arguments.createArray().apply { value.forEach { pushMap(jsMap(it as Map<*, *>)) } })
    }
  }

  /**
   * Keys are turned into strings with toString, so a key 1 becomes "1".
   */
  private fun jsMap(map: Map<*, *>) = jsMap(*map.map { (key, value) -> key.toString() to value }.toTypedArray())

  /** Runs the main looper until [done] holds or the SDKs' background work has had [timeoutMs]. */
  fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
      // Returns false instead of throwing, so each caller decides whether a timeout fails its
      // test.
      if (System.currentTimeMillis() > deadline) return false
      // Running queued main-thread tasks lets posted work finish, and the short sleep gives other
      // threads time to post more.
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(20)
    }
    return true
  }
}

/** A JavaScript promise: keeps how the native call settled. */
class JsPromise : Promise {
  var resolved: Any? = null
  var rejectedCode: String? = null

  override fun resolve(value: Any?) {
    resolved = value
  }

  /**
   * Only the code is kept; the message and the throwable are dropped.
   */
  override fun reject(code: String, message: String?) {
    rejectedCode = code
  }

  override fun reject(code: String, throwable: Throwable?) {
    rejectedCode = code
  }
}
