/*
 * Builds the app's three native modules on the given React context; AppStartTest expects their
 * names in this list order.
 */
package com.telmetra.app

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

import com.telmetra.app.calls.IncomingCallModule

/** Registers the app's native modules with React Native. */
class AppPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(MediaPickerModule(reactContext), PanicNotificationModule(reactContext), IncomingCallModule(reactContext))
}
