/*
 * At every process start, creates the channels that the check-in, reminder and call notifications
 * are posted on, and gives React Native a host whose package list holds only AppPackage.
 */
package com.telmetra.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

import com.telmetra.app.calls.CallService

/** Creates the notification channels the modules post on, and lists the app's React package. */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
    override fun getPackages(): List<ReactPackage> = listOf(AppPackage())
  }

  override fun onCreate() {
    super.onCreate()
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Creating a channel that already exists does not change its importance, so these levels apply
    // from first creation; the high reminder channel can pop up.
    nm.createNotificationChannels(
      listOf(
        NotificationChannel(PanicNotificationModule.CHANNEL, "Check-in", NotificationManager.IMPORTANCE_LOW),
        NotificationChannel(PanicNotificationModule.NUDGE_CHANNEL, "Check-in reminders", NotificationManager.IMPORTANCE_HIGH),
        NotificationChannel(CallService.CHANNEL, "Calls", NotificationManager.IMPORTANCE_LOW),
      ),
    )
  }
}
