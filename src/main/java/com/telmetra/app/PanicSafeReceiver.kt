/*
 * Handles the safe action's broadcast: a worker thread POSTs an empty body to the session's safe
 * endpoint with the token from the intent, and any failure or non-2xx reply leaves both check-in
 * notifications shown.
 */
package com.telmetra.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationManagerCompat
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * "I'm safe" from the check-in notification: tells the server, and clears the check-in
 * notifications only when it accepted. Otherwise they stay, so the user can press again.
 */
class PanicSafeReceiver : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    if (intent.action != PanicNotificationModule.ACTION_SAFE) return
    val sessionId = intent.getStringExtra(PanicNotificationModule.EXTRA_SESSION)
    val token = intent.getStringExtra(PanicNotificationModule.EXTRA_TOKEN)
    val apiBase = intent.getStringExtra(PanicNotificationModule.EXTRA_API)
    val app = context.applicationContext
    // goAsync keeps the broadcast pending after onReceive returns, since the network call cannot
    // run on the main thread.
    val result = goAsync()
    Thread {
      try {
        val request = Request.Builder()
          .url("$apiBase/panic/sessions/$sessionId/safe")
          .header("Authorization", "Bearer $token")
          .post(ByteArray(0).toRequestBody())
          .build()
        // use closes the response; isSuccessful is true for codes 200 to 299.
        val ok = OkHttpClient().newCall(request).execute().use { it.isSuccessful }
        if (ok) {
          val nm = NotificationManagerCompat.from(app)
          nm.cancel(PanicNotificationModule.NOTIF_ID)
          nm.cancel(PanicNotificationModule.NUDGE_ID)
        }
      } catch (e: Exception) {
        // The server was not reached: the notification stays.
      } finally {
        // finish runs on every path, including a failed request.
        result.finish()
      }
    }.start()
  }
}
