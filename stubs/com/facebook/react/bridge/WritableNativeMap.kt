// Stand-in for React Native's WritableNativeMap and WritableNativeArray, held in plain Java
// collections instead of native memory. As on the bridge, every number is kept as a Double.
package com.facebook.react.bridge

private fun typeOf(value: Any?): ReadableType =
  when (value) {
    null -> ReadableType.Null
    is Boolean -> ReadableType.Boolean
    is Number -> ReadableType.Number
    is String -> ReadableType.String
    is ReadableMap -> ReadableType.Map
    else -> ReadableType.Array
  }

class WritableNativeMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)

  override fun isNull(name: String) = values[name] == null

  /**
   * A key that is absent reads as Null here, whereas React Native throws NoSuchKeyException.
   */
  override fun getType(name: String) = typeOf(values[name])

  override fun getBoolean(name: String) = values[name] as Boolean

  override fun getDouble(name: String) = values[name] as Double

  override fun getString(name: String) = values[name] as String?

  override fun getMap(name: String) = values[name] as ReadableMap?

  override fun getArray(name: String) = values[name] as ReadableArray?

  override fun keySetIterator(): ReadableMapKeySetIterator {
    val keys = values.keys.toList().iterator()
    return object : ReadableMapKeySetIterator {
      override fun hasNextKey() = keys.hasNext()

      override fun nextKey() = keys.next()
    }
  }

  override fun putNull(key: String) = values.set(key, null)

  override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

  override fun putInt(key: String, value: Int) = values.set(key, value.toDouble())

  override fun putDouble(key: String, value: Double) = values.set(key, value)

  override fun putString(key: String, value: String?) = values.set(key, value)

  override fun putMap(key: String, value: ReadableMap?) = values.set(key, value)

  override fun putArray(key: String, value: ReadableArray?) = values.set(key, value)

  override fun toString() = values.toString()
}

class WritableNativeArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size

  override fun getType(index: Int) = typeOf(values[index])

  override fun getBoolean(index: Int) = values[index] as Boolean

  override fun getDouble(index: Int) = values[index] as Double

  override fun getString(index: Int) = values[index] as String?

  override fun getMap(index: Int) = values[index] as ReadableMap?

  override fun getArray(index: Int) = values[index] as ReadableArray?

  override fun pushNull() {
    values += null
  }

  override fun pushBoolean(value: Boolean) {
    values += value
  }

  override fun pushInt(value: Int) {
    values += value.toDouble()
  }

  override fun pushDouble(value: Double) {
    values += value
  }

  override fun pushString(value: String?) {
    values += value
  }

  override fun pushMap(map: ReadableMap?) {
    values += map
  }

  override fun pushArray(array: ReadableArray?) {
    values += array
  }

  override fun toString() = values.toString()
}
