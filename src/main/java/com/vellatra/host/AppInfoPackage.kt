/*
 * Hands React Native the five native modules of this host and no view managers, building new
 * instances bound to the given context on each call.
 */
package com.vellatra.host

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class AppInfoPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        return listOf(
            AppInfoModule(reactContext),
            AppUpdateModule(reactContext),
            GetuiBridgeModule(reactContext),
            MarketingAnalyticsModule(reactContext),
            NativeSplashModule(reactContext)
        )
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> {
        // No custom native UI components are exposed.
        return emptyList()
    }
}
