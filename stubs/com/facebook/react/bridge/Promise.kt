// Stand-in for React Native's Promise: how a module answers an asynchronous JavaScript call.
package com.facebook.react.bridge

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, throwable: Throwable?)
}
