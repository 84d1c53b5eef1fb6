// Stand-in for React Native's Arguments: makes the bridge's writable maps and arrays.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableNativeMap()

  @JvmStatic
  fun createArray(): WritableArray = WritableNativeArray()
}
