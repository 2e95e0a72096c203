package com.telmetra.app.calls

import android.app.Service
import android.content.Context
import android.content.Intent

abstract class CallService : Service() {

    companion object Launcher {
        fun start(context: Context) {
            // startForegroundService obliges the started service to call startForeground within a
            // few seconds.
            context.startForegroundService(Intent(context, CallService::class.java))
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, CallService::class.java))
        }
    }
}
