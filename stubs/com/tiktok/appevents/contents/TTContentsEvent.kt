// Stand-in for the TikTok Business SDK's contents events (TTContentsEvent and the standard
// ViewContent, Checkout, AddToCart and Purchase events built on it).
package com.tiktok.appevents.contents

import com.tiktok.appevents.base.TTBaseEvent
import org.json.JSONObject

class TTContentsEvent private constructor(
  eventName: String,
  eventId: String?,
  properties: JSONObject,
  val currency: TTContentsEventConstants.Currency?,
  val value: Double?,
  val contentId: String?,
  val contents: List<TTContentParams>,
) : TTBaseEvent(eventName, eventId, properties) {
  class Builder internal constructor(eventName: String, eventId: String?) : TTBaseEvent.Builder(eventName, eventId) {
    private var currency: TTContentsEventConstants.Currency? = null
    private var value: Double? = null
    private var contentId: String? = null
    private var contents = listOf<TTContentParams>()

    fun setCurrency(currency: TTContentsEventConstants.Currency): Builder = apply { this.currency = currency }

    fun setValue(value: Double): Builder = apply { this.value = value }

    fun setContentId(contentId: String): Builder = apply { this.contentId = contentId }

    fun setContents(vararg contents: TTContentParams): Builder = apply { this.contents = contents.toList() }

    /**
     * Currency, value, content id and contents stay in their own fields and never enter
     * properties, unlike the TikTok SDK, whose setters add them as properties.
     */
    override fun build() = TTContentsEvent(eventName, eventId, properties, currency, value, contentId, contents)
  }
}

object TTViewContentEvent {
  @JvmStatic
  @JvmOverloads
  fun newBuilder(eventId: String? = null) = TTContentsEvent.Builder("ViewContent", eventId)
}

object TTCheckoutEvent {
  @JvmStatic
  @JvmOverloads
  fun newBuilder(eventId: String? = null) = TTContentsEvent.Builder("Checkout", eventId)
}

object TTAddToCartEvent {
  @JvmStatic
  @JvmOverloads
  fun newBuilder(eventId: String? = null) = TTContentsEvent.Builder("AddToCart", eventId)
}

object TTPurchaseEvent {
  @JvmStatic
  @JvmOverloads
  fun newBuilder(eventId: String? = null) = TTContentsEvent.Builder("Purchase", eventId)
}
