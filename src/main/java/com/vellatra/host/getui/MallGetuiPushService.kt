/*
 * Subclasses the push SDK's PushService under this app's package and adds no behavior of its own.
 */
package com.vellatra.host.getui

import com.igexin.sdk.PushService

class MallGetuiPushService : PushService()
