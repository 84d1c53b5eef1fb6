// Stand-in for the TikTok Business SDK's TTBaseEvent: an event name, an optional event id and its
// properties.
package com.tiktok.appevents.base

import org.json.JSONObject

open class TTBaseEvent(
  val eventName: String,
  val eventId: String?,
  val properties: JSONObject,
) {
  open class Builder(
    protected val eventName: String,
    protected val eventId: String?,
  ) {
    protected val properties = JSONObject()

    fun addProperty(key: String, value: String): Builder = apply { properties.put(key, value) }

    fun addProperty(key: String, value: Boolean): Builder = apply { properties.put(key, value) }

    fun addProperty(key: String, value: Int): Builder = apply { properties.put(key, value) }

    fun addProperty(key: String, value: Long): Builder = apply { properties.put(key, value) }

    fun addProperty(key: String, value: Double): Builder = apply { properties.put(key, value) }

    fun addProperty(key: String, value: Any): Builder = apply { properties.put(key, value) }

    open fun build(): TTBaseEvent = TTBaseEvent(eventName, eventId, properties)
  }

  companion object {
    @JvmStatic
    fun newBuilder(eventName: String): Builder = Builder(eventName, null)

    @JvmStatic
    fun newBuilder(eventName: String, eventId: String): Builder = Builder(eventName, eventId)
  }
}
