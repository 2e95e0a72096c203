// Stand-in for React Native's bridge (react-android is not served here): the members this app calls.
package com.facebook.react.bridge

/** How a @ReactMethod settles a JS promise. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
  fun reject(code: String, throwable: Throwable?)
}
