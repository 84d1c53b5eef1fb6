// Stand-in for React Native's ReactApplicationContext: the running React instance as its native
// modules see it. Events sent to JavaScript are kept by its RCTDeviceEventEmitter.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactApplicationContext(context: Context) : ContextWrapper(context) {
  private val nativeModules = linkedMapOf<String, NativeModule>()
  private val deviceEventEmitter = DeviceEventManagerModule.RecordingEventEmitter()

  @Volatile
  private var active = false

  @Volatile
  var currentActivity: Activity? = null
    internal set

  fun hasActiveReactInstance(): Boolean = active

  /**
   * Any interface but RCTDeviceEventEmitter throws ClassCastException here, because the recording
   * emitter is cast to it; React Native instead returns a proxy for any JavaScript module.
   */
  fun <T> getJSModule(jsInterface: Class<T>): T = jsInterface.cast(deviceEventEmitter)

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  internal fun startInstance(modules: List<NativeModule>) {
    modules.forEach { nativeModules[it.getName()] = it }
    modules.forEach { it.initialize() }
    active = true
  }

  internal fun destroyInstance() {
    active = false
    currentActivity = null
    nativeModules.values.forEach { it.invalidate() }
  }
}
