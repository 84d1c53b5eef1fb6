// Stand-in for React Native's ViewManager; this project provides no native views.
package com.facebook.react.uimanager

import android.view.View

abstract class ViewManager<T : View, C>
