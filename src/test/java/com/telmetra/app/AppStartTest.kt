/*
 * Starts the app through Host and checks that the check-in channel is low importance, the reminder
 * channel is high, the call channel exists, and the modules are registered in package order.
 */
package com.telmetra.app

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
  @Test
  fun appStartsWithItsChannelsAndRegistersTheThreeModules() {
    val host = Host()
    val nm = host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as NotificationManager
    // The channel ids are literals here, so renaming the constants breaks this test.
    assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("checkin_session").importance)
    assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("checkin_nudge").importance)
    assertNotNull(nm.getNotificationChannel(com.telmetra.app.calls.CallService.CHANNEL))
    assertEquals(listOf("MediaPicker", "PanicNotification", "IncomingCall"), host.modules.map { it.getName() })
  }
}
