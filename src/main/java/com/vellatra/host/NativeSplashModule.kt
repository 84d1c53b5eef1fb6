/*
 * Lets React Native JavaScript dismiss the native splash overlay on the current activity through a
 * promise.
 */
package com.vellatra.host

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class NativeSplashModule(
  reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "NativeSplashModule"

  @ReactMethod
  fun hide(promise: Promise) {
    NativeSplashScreen.hide(reactApplicationContext.currentActivity)
    // Resolves right away, before the fade finishes, because hide only posts its work to the UI
    // thread.
    promise.resolve(true)
  }
}
