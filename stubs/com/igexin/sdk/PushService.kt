// Stand-in for the Getui push SDK's PushService, the service that holds the push connection; no
// push server is to be had here.
package com.igexin.sdk

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class PushService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null
}
