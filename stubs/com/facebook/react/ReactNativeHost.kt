// Stand-in for React Native's ReactNativeHost: holds the application's packages and its one
// ReactInstanceManager.
package com.facebook.react

import android.app.Application

abstract class ReactNativeHost protected constructor(private val application: Application) {
  val reactInstanceManager: ReactInstanceManager by lazy {
    // Ignores getUseDeveloperSupport, which React Native's host passes to the manager it builds.
    ReactInstanceManager(application, getPackages())
  }

  protected abstract fun getPackages(): List<ReactPackage>

  abstract fun getUseDeveloperSupport(): Boolean
}
