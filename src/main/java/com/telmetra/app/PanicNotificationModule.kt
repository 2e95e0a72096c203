package com.telmetra.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Check-in notifications: the running-session notification with its
 * "I'm safe" and "Help" actions, and the end-of-session nudge.
 *
 *   On API 31+ "I'm safe" goes straight to [PanicSafeReceiver] and requires
 *   the device to be unlocked. Below 31 the action can't carry that flag, so
 *   it relaunches the app instead.
 *   Help relaunches the app onto the help screen for the session.
 */
class PanicNotificationModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "PanicNotification"

  /**
   * FLAG_IMMUTABLE is mandatory from API 31. FLAG_UPDATE_CURRENT makes a re-post with the same
   * request code replace the stored extras, such as a new session id.
   */
  private fun pendingFlags() = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

  @ReactMethod
  fun showSession(sessionId: String, startedAt: Double, address: String, token: String, apiBase: String) {
    val ctx = reactApplicationContext

    val helpIntent = Intent(ctx, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_LAUNCH_ACTION, "help")
      putExtra(EXTRA_SESSION, sessionId)
    }
    // armedIntent and the pre-31 safe intent both target MainActivity. PendingIntent matching
    // ignores extras, so only their request codes (3 and 1) keep them apart.
    val armedIntent = Intent(ctx, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_LAUNCH_ACTION, "armed")
    }

    var builder = NotificationCompat.Builder(ctx, CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle("Check-in running")
      // Tap opens the app onto the armed screen.
      .setContentText(address.ifBlank { "Tap to open your check-in" })
      .setOngoing(true)
      .setOnlyAlertOnce(true)
      .setShowWhen(true)
      .setUsesChronometer(true)
      .setWhen(startedAt.toLong())
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setContentIntent(PendingIntent.getActivity(ctx, 3, armedIntent, pendingFlags()))

    // Only this branch puts token and apiBase into an intent. Below 31 the action carries just the
    // session id.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // The safe action is handled by the receiver, but only after the user unlocks.
      val safeIntent = Intent(ctx, PanicSafeReceiver::class.java).apply {
        action = ACTION_SAFE
        putExtra(EXTRA_SESSION, sessionId)
        putExtra(EXTRA_TOKEN, token)
        putExtra(EXTRA_API, apiBase)
      }
      val safePi = PendingIntent.getBroadcast(ctx, 1, safeIntent, pendingFlags())
      builder = builder.addAction(
        NotificationCompat.Action.Builder(0, "I'm safe", safePi).setAuthenticationRequired(true).build(),
      )
    } else {
      // Auth can't be required on this API: the action relaunches the app instead.
      val safeIntent = Intent(ctx, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra(EXTRA_LAUNCH_ACTION, "armed")
        putExtra(EXTRA_SESSION, sessionId)
      }
      val safePi = PendingIntent.getActivity(ctx, 1, safeIntent, pendingFlags())
      builder = builder.addAction(
        NotificationCompat.Action.Builder(0, "I'm safe", safePi).build(),
      )
    }
    builder = builder.addAction(
      0, "Help", PendingIntent.getActivity(ctx, 2, helpIntent, pendingFlags()),
    ).setPriority(NotificationCompat.PRIORITY_LOW)
    // With count-down off, the chronometer shows the time elapsed since the `when` value set above.
    builder.setChronometerCountDown(false)

    // best-effort: a revoked notification permission must not crash
    try {
      // NOTIF_ID is fixed, so calling this again replaces the existing notification instead of
      // adding one. hideSession cancels by the same id.
      NotificationManagerCompat.from(ctx).notify(NOTIF_ID, builder.build())
    } catch (e: SecurityException) {
    }
  }

  @ReactMethod
  fun hideSession() {
    NotificationManagerCompat.from(reactApplicationContext).cancel(NOTIF_ID)
  }

  /**
   * Reminder that the check-in is ending; tapping it opens the app with the
   * "nudge" launch action.
   */
  @ReactMethod
  fun showNudge(remainingMinutes: Int) {
    val ctx = reactApplicationContext
    val intent = Intent(ctx, MainActivity::class.java).apply {
      flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
      putExtra(EXTRA_LAUNCH_ACTION, "nudge")
    }
    val contentPi = PendingIntent.getActivity(ctx, 5, intent, pendingFlags())
    // The nudge has its own channel and id, so it can be shown and cancelled independently of the
    // session notification. The title reads "5 min left" for 5, and "Check-in ending" for 0 or
    // less.
    val builder = NotificationCompat.Builder(ctx, NUDGE_CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setContentTitle(if (remainingMinutes > 0) "$remainingMinutes min left" else "Check-in ending")
      .setContentText("Tap to say you are safe or add time")
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_REMINDER)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
      .setAutoCancel(true)
      .setOnlyAlertOnce(true)
      .setContentIntent(contentPi)
    // best-effort + won't crash on a revoked permission (see showSession)
    try {
      NotificationManagerCompat.from(ctx).notify(NUDGE_ID, builder.build())
    } catch (e: SecurityException) {
    }
  }

  @ReactMethod
  fun hideNudge() {
    NotificationManagerCompat.from(reactApplicationContext).cancel(NUDGE_ID)
  }

  /**
   * From API 34 full-screen intents need a user grant. When it is missing this
   * opens the system settings page for it and resolves "requested"; below 34 or
   * when already granted it resolves "granted" with no UI.
   */
  @ReactMethod
  fun ensureFullScreenIntentPermission(promise: Promise) {
    // Every failure resolves "unavailable" instead of rejecting, so JS always receives one of
    // three strings.
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve("granted")
        return
      }
      val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      if (nm.canUseFullScreenIntent()) {
        promise.resolve("granted")
        return
      }
      // FLAG_ACTIVITY_NEW_TASK is required when this is started from the application context
      // below.
      val intent = Intent(
        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
        Uri.parse("package:" + reactApplicationContext.packageName),
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      // currentActivity is null while no activity is attached, for example in the background, so
      // the application context is used then.
      val activity = currentActivity
      if (activity != null) activity.startActivity(intent)
      else reactApplicationContext.applicationContext.startActivity(intent)
      promise.resolve("requested")
    } catch (e: Exception) {
      promise.resolve("unavailable")
    }
  }

  /** Whether full-screen intents may be used; always true below API 34. */
  @ReactMethod
  fun canUseFullScreenIntent(promise: Promise) {
    try {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        promise.resolve(true)
        return
      }
      val nm = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      promise.resolve(nm.canUseFullScreenIntent())
    } catch (e: Exception) {
      // An error is reported as allowed (true), the same answer given below API 34.
      promise.resolve(true)
    }
  }

  @ReactMethod
  fun consumeLaunchAction(promise: Promise) {
    promise.resolve(MainActivity.LaunchActions.take())
  }

  companion object {
    const val CHANNEL = "checkin_session"
    const val NUDGE_CHANNEL = "checkin_nudge"
    /**
     * Distinct ids let the session and nudge notifications exist at the same time and be cancelled
     * separately.
     */
    const val NOTIF_ID = 4711
    const val NUDGE_ID = 4712

    const val ACTION_SAFE = "com.telmetra.app.PANIC_SAFE"
    const val EXTRA_SESSION = "session_id"
    const val EXTRA_TOKEN = "token"
    const val EXTRA_API = "api_base"
    const val EXTRA_LAUNCH_ACTION = "panic_launch_action"
  }
}
