// Stand-in for React Native's ReactInstanceManager: builds the React context and its native
// modules when an activity starts, and tears them down with it. No JavaScript runs here.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.ReactApplicationContext

class ReactInstanceManager internal constructor(
  private val application: Application,
  private val packages: List<ReactPackage>,
) {
  @Volatile
  var currentReactContext: ReactApplicationContext? = null
    private set

  internal fun onHostCreate(activity: Activity) {
    val context =
      currentReactContext ?: ReactApplicationContext(application).also { context ->
        context.startInstance(packages.flatMap { it.createNativeModules(context) })
        currentReactContext = context
      }
    context.currentActivity = activity
  }

  internal fun onHostDestroy() {
    // Tears the context down, while React Native's onHostDestroy only changes lifecycle state and
    // keeps the context until destroy.
    currentReactContext?.destroyInstance()
    currentReactContext = null
  }
}
