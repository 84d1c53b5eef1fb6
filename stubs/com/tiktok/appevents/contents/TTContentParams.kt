// Stand-in for the TikTok Business SDK's TTContentParams: one item of a contents event.
package com.tiktok.appevents.contents

class TTContentParams private constructor(
  val contentId: String?,
  val price: Float?,
  val quantity: Int?,
) {
  class Builder {
    private var contentId: String? = null
    private var price: Float? = null
    private var quantity: Int? = null

    fun setContentId(contentId: String): Builder = apply { this.contentId = contentId }

    fun setPrice(price: Float): Builder = apply { this.price = price }

    fun setQuantity(quantity: Int): Builder = apply { this.quantity = quantity }

    fun build() = TTContentParams(contentId, price, quantity)
  }
}
