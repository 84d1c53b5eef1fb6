// Stand-in for the Facebook SDK's AppEventsLogger (an ad-measurement service, not rebuilt here):
// keeps each logged event until flush hands it on to sentEvents, and keeps the user id and user
// data until they are cleared. No network.
package com.facebook.appevents

import android.app.Application
import android.content.Context
import android.os.Bundle
import java.math.BigDecimal
import java.util.Currency
import java.util.concurrent.CopyOnWriteArrayList

class AppEventsLogger private constructor() {
  data class Event(
    val name: String,
    val valueToSum: Double?,
    val currency: String?,
    val parameters: Bundle?,
  )

  /**
   * Each logger keeps its own list, so flush sends only this instance's events; the Facebook SDK
   * queues events from all loggers together and also flushes them itself.
   */
  private val pendingEvents = mutableListOf<Event>()

  fun logEvent(eventName: String) = logEvent(eventName, null)

  fun logEvent(eventName: String, parameters: Bundle?) {
    pendingEvents += Event(eventName, null, null, parameters)
  }

  fun logEvent(eventName: String, valueToSum: Double, parameters: Bundle?) {
    pendingEvents += Event(eventName, valueToSum, null, parameters)
  }

  fun logPurchase(purchaseAmount: BigDecimal, currency: Currency, parameters: Bundle?) {
    pendingEvents += Event("fb_mobile_purchase", purchaseAmount.toDouble(), currency.currencyCode, parameters)
  }

  fun flush() {
    sentEvents += pendingEvents
    pendingEvents.clear()
  }

  companion object {
    /** What reached Facebook: every flushed event, oldest first. */
    @JvmStatic
    val sentEvents: MutableList<Event> = CopyOnWriteArrayList()

    private var userID: String? = null
    private val userData = linkedMapOf<String, String>()

    @JvmStatic
    fun activateApp(application: Application) {
      sentEvents += Event("fb_mobile_activate_app", null, null, null)
    }

    @JvmStatic
    fun newLogger(context: Context): AppEventsLogger = AppEventsLogger()

    @JvmStatic
    fun setUserID(userID: String?) {
      this.userID = userID
    }

    @JvmStatic
    fun getUserID(): String? = userID

    @JvmStatic
    fun clearUserID() {
      userID = null
    }

    @JvmStatic
    fun setUserData(
      email: String?,
      firstName: String?,
      lastName: String?,
      phone: String?,
      dateOfBirth: String?,
      gender: String?,
      city: String?,
      state: String?,
      zip: String?,
      country: String?,
      externalId: String?,
    ) {
      // Stores values as given, while the Facebook SDK normalizes and hashes user data first.
      userData.clear()
      mapOf(
        "em" to email,
        "fn" to firstName,
        "ln" to lastName,
        "ph" to phone,
        "db" to dateOfBirth,
        "ge" to gender,
        "ct" to city,
        "st" to state,
        "zp" to zip,
        "country" to country,
        "external_id" to externalId,
      ).forEach { (key, value) -> if (value != null) userData[key] = value }
    }

    @JvmStatic
    fun getUserData(): Map<String, String> = userData.toMap()

    @JvmStatic
    fun clearUserData() {
      userData.clear()
    }
  }
}
