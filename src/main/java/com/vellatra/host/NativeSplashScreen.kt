/*
 * Draws a full-screen white overlay holding a stretched image over an activity's decor view, then
 * fades it out and detaches it on request. show and hide share one weak reference to the current
 * overlay, and both post their work to the UI thread. hide therefore finds an overlay only after
 * show's posted work has run.
 */
package com.vellatra.host

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import java.lang.ref.WeakReference

object NativeSplashScreen {
  private const val FADE_DURATION_MS = 180L
  /**
   * Weak, so the overlay of a destroyed activity can be collected. A null or cleared reference
   * means no overlay is tracked.
   */
  private var splashViewRef: WeakReference<View>? = null

  fun show(activity: Activity) {
    activity.runOnUiThread {
      // Skip if a splash view is still attached.
      if (splashViewRef?.get()?.parent != null) {
        return@runOnUiThread
      }

      val decorView = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
      val splashView = FrameLayout(activity).apply {
        setBackgroundColor(Color.WHITE)
        // Clickable and focusable so that touches and focus don't reach the app content underneath
        // while the overlay is shown.
        isClickable = true
        isFocusable = true
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        )
      }

      val imageView = ImageView(activity).apply {
        setImageResource(R.drawable.splash_image)
        scaleType = ImageView.ScaleType.FIT_XY
        layoutParams = FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT,
        )
      }

      splashView.addView(imageView)
      // Added as the decor view's last child, so it draws above the activity's content.
      decorView.addView(splashView)
      splashViewRef = WeakReference(splashView)
    }
  }

  fun hide(activity: Activity?) {
    activity?.runOnUiThread(
      Runnable {
        val splashView = splashViewRef?.get() ?: return@Runnable
        // Cleared before the fade starts, so a repeated hide returns early. It also lets show add
        // a fresh overlay while this one is still fading.
        splashViewRef = null
        splashView.animate()
          .alpha(0f)
          .setDuration(FADE_DURATION_MS)
          .withEndAction {
            val parent = splashView.parent as? ViewGroup
            parent?.removeView(splashView)
          }
          .start()
      },
    )
  }
}
