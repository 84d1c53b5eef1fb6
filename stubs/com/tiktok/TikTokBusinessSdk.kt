// Stand-in for the TikTok Business SDK's TikTokBusinessSdk (an ad-measurement service, not served
// and not rebuilt here): keeps the TTConfig it was initialized with, keeps each tracked event
// until flush hands it on to sentEvents, and keeps the identified user until logout. No network.
package com.tiktok

import android.content.Context
import com.tiktok.appevents.base.TTBaseEvent
import java.util.concurrent.CopyOnWriteArrayList

class TikTokBusinessSdk private constructor() {
  class TTConfig(val context: Context, val accessToken: String?) {
    constructor(context: Context) : this(context, null)

    var appId: String? = null
      private set
    var ttAppId: String? = null
      private set
    var debugMode = false
      private set

    fun setAppId(appId: String): TTConfig = apply { this.appId = appId }

    fun setTTAppId(ttAppId: String): TTConfig = apply { this.ttAppId = ttAppId }

    fun openDebugMode(): TTConfig = apply { debugMode = true }
  }

  interface TTInitCallback {
    fun success()

    fun fail(code: Int, msg: String?)
  }

  data class Identity(
    val externalId: String,
    val externalUserName: String,
    val phoneNumber: String,
    val email: String,
  )

  companion object {
    /** What reached TikTok: every flushed event, oldest first. */
    @JvmStatic
    val sentEvents: MutableList<TTBaseEvent> = CopyOnWriteArrayList()

    @Volatile
    private var config: TTConfig? = null

    @Volatile
    private var trackingStarted = false
    private val pendingEvents = CopyOnWriteArrayList<TTBaseEvent>()

    @Volatile
    private var identity: Identity? = null

    /** Both app ids are required; a config without them fails and leaves the SDK uninitialized. */
    @JvmStatic
    fun initializeSdk(ttConfig: TTConfig, callback: TTInitCallback) {
      if (ttConfig.appId.isNullOrBlank() || ttConfig.ttAppId.isNullOrBlank()) {
        callback.fail(1, "appId and TTAppId are required")
        return
      }
      config = ttConfig
      callback.success()
    }

    @JvmStatic
    fun isInitialized(): Boolean = config != null

    @JvmStatic
    fun getAppId(): String? = config?.appId

    @JvmStatic
    fun getTTAppId(): String? = config?.ttAppId

    /** Test event codes are handed out by TikTok's events console, which is not here. */
    @JvmStatic
    fun getTestEventCode(): String? = null

    @JvmStatic
    fun startTrack() {
      trackingStarted = true
    }

    @JvmStatic
    fun trackTTEvent(event: TTBaseEvent) {
      if (isInitialized()) {
        pendingEvents += event
      }
    }

    /** Events wait until tracking has started. */
    @JvmStatic
    fun flush() {
      if (!trackingStarted) {
        return
      }
      val events = pendingEvents.toList()
      pendingEvents.removeAll(events)
      sentEvents += events
    }

    @JvmStatic
    fun identify(externalId: String, externalUserName: String, phoneNumber: String, email: String) {
      identity = Identity(externalId, externalUserName, phoneNumber, email)
    }

    @JvmStatic
    fun getIdentity(): Identity? = identity

    @JvmStatic
    fun logout() {
      identity = null
    }
  }
}
