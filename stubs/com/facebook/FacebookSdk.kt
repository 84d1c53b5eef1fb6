// Stand-in for the Facebook SDK's FacebookSdk (an ad-measurement service, not rebuilt here): keeps
// the settings it is given and whether fullyInitialize ran. No network.
package com.facebook

object FacebookSdk {
  private var applicationId: String? = null
  private var clientToken: String? = null
  private var applicationName: String? = null
  private var debugEnabled = false
  private var autoInitEnabled = false
  private var autoLogAppEventsEnabled = false
  private var advertiserIDCollectionEnabled = false
  private var fullyInitialized = false
  private val loggingBehaviors = mutableSetOf<LoggingBehavior>()

  @JvmStatic
  fun setApplicationId(applicationId: String) {
    this.applicationId = applicationId
  }

  @JvmStatic
  fun getApplicationId(): String? = applicationId

  @JvmStatic
  fun setClientToken(clientToken: String?) {
    this.clientToken = clientToken
  }

  @JvmStatic
  fun getClientToken(): String? = clientToken

  @JvmStatic
  fun setApplicationName(applicationName: String?) {
    this.applicationName = applicationName
  }

  @JvmStatic
  fun getApplicationName(): String? = applicationName

  /**
   * Only stores the flag; here debug mode and added logging behaviours print nothing, while the
   * Facebook SDK logs app events to Logcat when both are set.
   */
  @JvmStatic
  fun setIsDebugEnabled(enabled: Boolean) {
    debugEnabled = enabled
  }

  @JvmStatic
  fun addLoggingBehavior(behavior: LoggingBehavior) {
    loggingBehaviors += behavior
  }

  @JvmStatic
  fun setAutoInitEnabled(flag: Boolean) {
    autoInitEnabled = flag
  }

  @JvmStatic
  fun setAutoLogAppEventsEnabled(flag: Boolean) {
    autoLogAppEventsEnabled = flag
  }

  @JvmStatic
  fun setAdvertiserIDCollectionEnabled(flag: Boolean) {
    advertiserIDCollectionEnabled = flag
  }

  @JvmStatic
  fun fullyInitialize() {
    fullyInitialized = true
  }

  @JvmStatic
  fun isFullyInitialized(): Boolean = fullyInitialized
}
