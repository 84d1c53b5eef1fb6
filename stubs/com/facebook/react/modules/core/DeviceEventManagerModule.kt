// Stand-in for React Native's DeviceEventManagerModule: the emitter native modules send events to.
package com.facebook.react.modules.core

import java.util.concurrent.CopyOnWriteArrayList

class DeviceEventManagerModule {
  interface RCTDeviceEventEmitter {
    fun emit(eventName: String, data: Any?)
  }

  /** Plays the JavaScript side: keeps each (event name, data) in the order it was emitted. */
  class RecordingEventEmitter : RCTDeviceEventEmitter {
    val events: MutableList<Pair<String, Any?>> = CopyOnWriteArrayList()

    override fun emit(eventName: String, data: Any?) {
      events += eventName to data
    }
  }
}
