/*
 * Checks PanicNotificationModule through Robolectric's notification shadow. It covers the check-in
 * notification and its two actions, and the safe action's round trip to a MockWebServer through
 * PanicSafeReceiver. It also covers the reminder's titles, the help action's one-time launch
 * action, and the full-screen intent permission against a proxied system service.
 */
package com.telmetra.app

import android.app.INotificationManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import android.provider.Settings
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PanicNotificationTest {
  private val host = Host()
  private val panic = host.module<PanicNotificationModule>()
  private val notifications = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

  /**
   * By default the API base is a .invalid host, which never resolves.
   */
  private fun session(apiBase: String = "https://api.invalid"): Notification {
    panic.showSession("s1", 1000.0, "Main St 1", "tok", apiBase)
    return notifications.getNotification(PanicNotificationModule.NOTIF_ID)
  }

  private fun answer(call: (JsPromise) -> Unit) = JsPromise().also(call).await().value

  @Test
  fun showSessionPostsTheCheckInWithSafeAndHelp() {
    val shown = session()
    assertEquals(PanicNotificationModule.CHANNEL, shown.channelId)
    // The chronometer counts up from the session's start.
    assertEquals(1000L to false, shown.`when` to shown.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
    // The safe action comes first and help second; the checks below index them that way.
    assertEquals(listOf("I'm safe", "Help"), shown.actions.map { it.title.toString() })
    val safe = shadowOf(shown.actions[0].actionIntent)
    assertEquals(true, safe.isBroadcast)
    assertEquals(PanicSafeReceiver::class.java.name, safe.savedIntent.component!!.className)
    // These extras carry what PanicSafeReceiver reads to call the server.
    assertEquals(listOf("s1", "tok", "https://api.invalid"), listOf("session_id", "token", "api_base").map { safe.savedIntent.getStringExtra(it) })
    assertEquals("help", shadowOf(shown.actions[1].actionIntent).savedIntent.getStringExtra(PanicNotificationModule.EXTRA_LAUNCH_ACTION))
    panic.hideSession()
    assertEquals(0, notifications.size())
  }

  @Test
  fun safeActionTellsTheServerAndClearsOnlyOnSuccess() {
    MockWebServer().use { server ->
      server.enqueue(MockResponse().setResponseCode(500))
      // Replies go out in queue order: 500 to the first POST, 204 to the second.
      server.enqueue(MockResponse().setResponseCode(204))
      val safe = session(server.url("/api").toString().trimEnd('/')).actions[0].actionIntent
      // A reminder too, so there are two notifications for the receiver to clear.
      panic.showNudge(3)

      safe.send()
      // Running the main looper delivers the broadcast to PanicSafeReceiver, whose thread then
      // sends the POST.
      shadowOf(Looper.getMainLooper()).idle()
      val request = server.takeRequest(10, TimeUnit.SECONDS)!!
      // The receiver appends /panic/sessions/s1/safe to the base ending in /api, giving this path.
      assertEquals("POST /api/panic/sessions/s1/safe", "${request.method} ${request.path}")
      assertEquals("Bearer tok", request.getHeader("Authorization"))
      // A 500 leaves no change to wait for, so the sleep gives the receiver's thread time to
      // finish before both notifications are counted.
      Thread.sleep(500)
      assertEquals(2, notifications.size())

      safe.send()
      shadowOf(Looper.getMainLooper()).idle()
      server.takeRequest(10, TimeUnit.SECONDS)!!
      // After the 204, the worker thread cancels both notifications, so the test polls.
      waitUntil { notifications.size() == 0 }
      assertEquals(0, notifications.size())
    }
  }

  @Test
  fun nudgeShowsTheMinutesLeftAndHides() {
    panic.showNudge(5)
    val nudge = notifications.getNotification(PanicNotificationModule.NUDGE_ID)
    assertEquals(PanicNotificationModule.NUDGE_CHANNEL, nudge.channelId)
    assertEquals("5 min left", nudge.extras.getString(Notification.EXTRA_TITLE))
    // Zero minutes switches to the ending title.
    panic.showNudge(0)
    assertEquals("Check-in ending", notifications.getNotification(PanicNotificationModule.NUDGE_ID).extras.getString(Notification.EXTRA_TITLE))
    panic.hideNudge()
    assertEquals(0, notifications.size())
  }

  @Test
  fun helpOpensMainActivityWhoseLaunchActionIsReadOnce() {
    val help = shadowOf(session().actions[1].actionIntent).savedIntent
    // Creating MainActivity from the help intent runs onCreate, which stores its launch action.
    Robolectric.buildActivity(MainActivity::class.java, help).setup()
    assertEquals("help", answer(panic::consumeLaunchAction))
    // The second read finds nothing, because the action is taken only once.
    assertNull(answer(panic::consumeLaunchAction))
  }

  @Test
  fun fullScreenIntentPermissionIsGrantedOrRequested() {
    // The system's notification service decides; here it answers as `allowed` says.
    var allowed = true
    // The proxy answers only canUseFullScreenIntent, using the current value of allowed, and
    // returns null for every other method.
    val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(INotificationManager::class.java)) { _, method, _ ->
      if (method.name == "canUseFullScreenIntent") allowed else null
    } as INotificationManager
    ShadowServiceManager.addBinderService(Context.NOTIFICATION_SERVICE, INotificationManager::class.java, service)
    // NotificationManager caches its system service in the static sService; clearing it makes the
    // next call fetch the proxy.
    ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", null)
    try {
      assertEquals("granted", answer(panic::ensureFullScreenIntentPermission))
      assertEquals(true, answer(panic::canUseFullScreenIntent))

      allowed = false
      assertEquals("requested", answer(panic::ensureFullScreenIntentPermission))
      // When not allowed, the module opens the settings screen for full-screen intents and reports
      // requested.
      assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(host.activity).nextStartedActivity.action)
      assertEquals(false, answer(panic::canUseFullScreenIntent))
    } finally {
      // Cleared again so later code fetches the regular service instead of this proxy.
      ReflectionHelpers.setStaticField(NotificationManager::class.java, "sService", null)
    }
  }
}
