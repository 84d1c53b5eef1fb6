// Stand-in for the Getui push SDK's PushManager.
package com.igexin.sdk

import android.content.Context
import android.util.Log

class PushManager private constructor() {
  /**
   * The real SDK connects to the push server here and later reports through the app's
   * GTIntentService; no push server is to be had, so this only logs.
   */
  fun initialize(context: Context) {
    Log.i("PushManager", "initialize package=${context.packageName}")
  }

  companion object {
    private val instance = PushManager()

    @JvmStatic
    fun getInstance(): PushManager = instance
  }
}
