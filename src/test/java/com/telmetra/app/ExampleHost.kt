/*
 * Prints what each module gives for one typical call instead of asserting it: the check-in
 * notification's title and actions, the pending call after ringing, and the result of compressing
 * a photo.
 */
package com.telmetra.app

import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import com.telmetra.app.calls.IncomingCallModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start: plays React Native's host under Robolectric. It starts the app, registers the modules
 * and calls each once as the JS screens would. Run: mvn -q test -Dtest=ExampleHost [-Dphoto=PATH]
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val host = Host()
    println("modules: " + host.modules.joinToString { it.getName() })

    host.module<PanicNotificationModule>().showSession("demo", System.currentTimeMillis().toDouble(), "Main St 1", "token", "http://localhost:8080")
    val nm = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // single fails unless exactly one notification is active.
    val shown = nm.activeNotifications.single().notification
    println("PanicNotification.showSession -> \"${shown.extras.getString("android.title")}\" with " + shown.actions.joinToString { it.title })

    val calls = host.module<IncomingCallModule>()
    calls.showIncomingCall("call-1", "Ann")
    // peekPendingCall resolves with the ringing call's map.
    println("IncomingCall.showIncomingCall(call-1, Ann); peekPendingCall -> " + JsPromise().also(calls::peekPendingCall).await().value)

    // compressPhoto deletes a file:// source when done, so it gets a copy.
    val photo = File(host.app.cacheDir, "photo.jpg")
    val given = System.getProperty("photo")
    // With no photo property, a 3000x2000 gray JPEG at quality 90 is written instead.
    if (given != null) File(given).copyTo(photo, overwrite = true) else photo.outputStream().use {
      Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }
    // The limits passed are a longest side of 1600 and 500 000 bytes; await fails if the promise
    // is not settled within 30 s.
    val compressed = JsPromise().also { host.module<MediaPickerModule>().compressPhoto(Uri.fromFile(photo).toString(), 1600, 500_000, it) }.await()
    // A rejection prints its code, because value stays null.
    println("MediaPicker.compressPhoto(${given ?: "a 3000x2000 JPEG"}) -> " + (compressed.value ?: "rejected ${compressed.code}"))
  }
}
