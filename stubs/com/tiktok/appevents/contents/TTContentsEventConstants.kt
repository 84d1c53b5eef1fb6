// Stand-in for the TikTok Business SDK's TTContentsEventConstants.
package com.tiktok.appevents.contents

class TTContentsEventConstants private constructor() {
  /** ISO 4217 currency codes. */
  enum class Currency {
    AED, AUD, BRL, CAD, CHF, CNY, EUR, GBP, HKD, IDR, INR, JPY, KRW, MYR, PHP, SGD, THB, TWD, USD, VND,
  }
}
