// Stand-in for React Native's ReadableMap and ReadableMapKeySetIterator.
package com.facebook.react.bridge

/**
 * Unlike React Native's ReadableMap, this stub declares no getInt, getDynamic or toHashMap.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getType(name: String): ReadableType

  fun getBoolean(name: String): Boolean

  fun getDouble(name: String): Double

  fun getString(name: String): String?

  fun getMap(name: String): ReadableMap?

  fun getArray(name: String): ReadableArray?

  fun keySetIterator(): ReadableMapKeySetIterator
}

interface ReadableMapKeySetIterator {
  fun hasNextKey(): Boolean

  fun nextKey(): String
}
