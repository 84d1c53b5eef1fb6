/*
 * Lets JavaScript open an update link. The URL is trimmed and rejected when empty, then handed to
 * whatever activity handles ACTION_VIEW for it.
 */
package com.vellatra.host

import android.content.Intent
import android.net.Uri
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class AppUpdateModule(private val appContext: ReactApplicationContext) : ReactContextBaseJavaModule(appContext) {
    override fun getName(): String = "AppUpdateModule"

    @ReactMethod
    fun openUpdate(rawUrl: String, installExt: String?, promise: Promise) {
        // Trimming means a whitespace-only URL counts as empty.
        val url = rawUrl.trim()
        if (url.isEmpty()) {
            promise.reject("APP_UPDATE_ERROR", "Update URL is empty")
            return
        }

        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // This starts from a non-Activity context, so Android requires a new task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            appContext.startActivity(intent)
            // The promise resolves as soon as the activity launches, not when an update completes.
            promise.resolve(true)
        } catch (error: Exception) {
            // For example, this is reached when no installed app can handle the URI.
            promise.reject("APP_UPDATE_ERROR", error)
        }
    }
}
