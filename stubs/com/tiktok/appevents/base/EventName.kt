// Stand-in for the TikTok Business SDK's EventName: standard event names, as sent.
package com.tiktok.appevents.base

enum class EventName(private val eventName: String) {
  LOGIN("Login"),
  REGISTRATION("Registration"),
  ;

  override fun toString() = eventName
}
