/*
 * Runs a foreground service for as long as a call is connected and shows an ongoing call-category
 * notification. The companion's start and stop are the entry points. start uses
 * startForegroundService, so onStartCommand calls startForeground on every delivery.
 */
package com.telmetra.app.calls

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.telmetra.app.R

class CallService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Call in progress")
            .setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .build()
        // From API 29 an explicit foreground service type is passed, here phone call; older
        // releases use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL)
        } else {
            startForeground(NOTIF_ID, notification)
        }
        // If the process dies, the system does not recreate the service; a later start call is
        // needed.
        return START_NOT_STICKY
    }

    companion object Launcher {
        const val CHANNEL = "call_ongoing"
        private const val NOTIF_ID = 4721

        fun start(context: Context) {
            context.startForegroundService(Intent(context, CallService::class.java))
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
