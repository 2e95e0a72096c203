// Stand-in for React Native's bridge (react-android is not served here): the members this app calls,
// and the few that React Native's host side calls (onHostResume, onActivityResult, emitted events).
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import java.util.concurrent.CopyOnWriteArrayList

/** The modules' context: the application, the foreground activity and the way to JS. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  @Volatile
  var currentActivity: Activity? = null
    private set
  private val listeners = CopyOnWriteArrayList<BaseActivityEventListener>()

  /** The device events JS would have received, in order, as (name, data). */
  val emittedEvents = CopyOnWriteArrayList<Pair<String, Any?>>()

  fun addActivityEventListener(listener: BaseActivityEventListener) {
    listeners.add(listener)
  }

  fun onHostResume(activity: Activity?) {
    currentActivity = activity
  }

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    for (listener in listeners) listener.onActivityResult(activity, requestCode, resultCode, data)
  }

  /**
   * Only records the event; React Native's context sends it to JS through RCTDeviceEventEmitter.
   */
  fun emitDeviceEvent(eventName: String, data: Any?) {
    emittedEvents.add(eventName to data)
  }
}
