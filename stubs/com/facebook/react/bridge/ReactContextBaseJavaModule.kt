// Stand-in for React Native's ReactContextBaseJavaModule: a native module bound to its React context.
package com.facebook.react.bridge

abstract class ReactContextBaseJavaModule(
  private val reactContext: ReactApplicationContext,
) : NativeModule {
  protected val reactApplicationContext: ReactApplicationContext
    get() = reactContext

  override fun initialize() {}

  override fun invalidate() {}
}
