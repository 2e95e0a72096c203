/*
 * Copies the launch-action extra of each intent that creates or re-enters the activity into
 * LaunchActions, where a single take returns it and clears it.
 */
package com.telmetra.app

import android.content.Intent
import android.os.Bundle

import com.facebook.react.ReactActivity

/** The launcher activity that hosts the React Native screens. */
class MainActivity : ReactActivity() {

  /** The launch action of the intent that started or re-entered the activity, read once by JS. */
  object LaunchActions {
    private var action: String? = null

    @Synchronized
    fun set(intent: Intent?) {
      // An intent without the extra sets null, which drops any action not yet taken.
      action = intent?.getStringExtra(PanicNotificationModule.EXTRA_LAUNCH_ACTION)
    }

    @Synchronized
    fun take(): String? = action.also { action = null }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    LaunchActions.set(intent)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    LaunchActions.set(intent)
  }
}
