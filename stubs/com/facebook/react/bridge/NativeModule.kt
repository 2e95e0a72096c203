// Stand-in for React Native's bridge (react-android is not served here): the members this app calls.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Intent

/** A module that JS reaches by its name. */
interface NativeModule {
  fun getName(): String
  fun invalidate()
}

/** Base of a module that is tied to the React context. */
abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  protected val currentActivity: Activity?
    get() = reactApplicationContext.currentActivity

  abstract override fun getName(): String
  override fun invalidate() {}
}

/** Gets the activity results that the host hands to the context. */
open class BaseActivityEventListener {
  open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
}
