// Stand-in for React Native's ReadableArray.
package com.facebook.react.bridge

/**
 * Unlike React Native's ReadableArray, this stub declares no getInt, getDynamic or toArrayList.
 */
interface ReadableArray {
  fun size(): Int

  fun getType(index: Int): ReadableType

  fun getBoolean(index: Int): Boolean

  fun getDouble(index: Int): Double

  fun getString(index: Int): String?

  fun getMap(index: Int): ReadableMap?

  fun getArray(index: Int): ReadableArray?
}
