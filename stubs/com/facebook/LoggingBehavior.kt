// Stand-in for the Facebook SDK's LoggingBehavior (an ad-measurement service, not rebuilt here).
package com.facebook

/**
 * Only APP_EVENTS here; the Facebook SDK's enum has more values, such as REQUESTS and
 * DEVELOPER_ERRORS.
 */
enum class LoggingBehavior {
  APP_EVENTS,
}
