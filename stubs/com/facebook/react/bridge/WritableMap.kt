// Stand-in for React Native's WritableMap and WritableArray.
package com.facebook.react.bridge

/**
 * Unlike React Native's WritableMap, this stub declares no merge or copy.
 */
interface WritableMap : ReadableMap {
  fun putNull(key: String)

  fun putBoolean(key: String, value: Boolean)

  fun putInt(key: String, value: Int)

  fun putDouble(key: String, value: Double)

  fun putString(key: String, value: String?)

  fun putMap(key: String, value: ReadableMap?)

  fun putArray(key: String, value: ReadableArray?)
}

interface WritableArray : ReadableArray {
  fun pushNull()

  fun pushBoolean(value: Boolean)

  fun pushInt(value: Int)

  fun pushDouble(value: Double)

  fun pushString(value: String?)

  fun pushMap(map: ReadableMap?)

  fun pushArray(array: ReadableArray?)
}
