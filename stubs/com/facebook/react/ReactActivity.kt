// Stand-in for React Native's ReactActivity: starts the application's React instance in onCreate
// and invalidates it in onDestroy.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivity : Activity() {
  protected open fun getMainComponentName(): String? = null

  private val reactInstanceManager: ReactInstanceManager
    get() = (application as ReactApplication).reactNativeHost.reactInstanceManager

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Sets no React root view as content, while React Native's ReactActivity shows one for
    // getMainComponentName.
    reactInstanceManager.onHostCreate(this)
  }

  override fun onDestroy() {
    reactInstanceManager.onHostDestroy()
    super.onDestroy()
  }
}
