/*
 * Bridges incoming-call signalling from JavaScript to Android Telecom through a self-managed phone
 * account, and keeps per-call state in CallStateStore. showIncomingCall records the call,
 * registers the account and asks Telecom to ring it under a handle that names
 * IncomingCallConnectionService. updateCall and endCall drop the stored entry and start or stop
 * CallService, so a connected call runs as a foreground service. The store gets the React context
 * when the module is built and loses it on invalidate.
 */
package com.telmetra.app.calls

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.telecom.PhoneAccount
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import calling.CallStateStore
import calling.IncomingCallConnectionService
import calling.PhoneAccountSupport

class IncomingCallModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * Hands the shared store this context; invalidate sets it back to null.
     */
    init {
        CallStateStore.setContext(reactContext)
    }

    override fun getName() = "IncomingCall"

    // NativeEventEmitter requires these; they are no-ops.
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Int) {}

    @ReactMethod
    fun getInitialCall(promise: Promise) {
        val call = CallStateStore.getInitial()
        // Resolves null when nothing is stored, otherwise a map whose cid is the pair's first
        // element and whose from is the second.
        if (call == null) promise.resolve(null) else {
            promise.resolve(Arguments.createMap().apply {
                putString("cid", call.first); putString("from", call.second)
            })
        }
    }

    @ReactMethod
    fun peekPendingCall(promise: Promise) {
        val call = CallStateStore.peekPending()
        if (call == null) promise.resolve(null) else {
            promise.resolve(Arguments.createMap().apply {
                putString("cid", call.first); putString("from", call.second)
            })
        }
    }

    @ReactMethod fun flushActions() { CallStateStore.flush() }
    /**
     * from is ignored; the stored entry is removed, then the foreground call service is stopped.
     */
    @ReactMethod fun endCall(cid: String, @Suppress("UNUSED_PARAMETER") from: String?) {
        CallStateStore.remove(cid); CallService.stop(reactApplicationContext)
    }

    @ReactMethod
    fun updateCall(cid: String, state: String) {
        // Only connected and ended do anything; any other state string changes nothing. Both drop
        // the stored entry, then connected starts the foreground service and ended stops it.
        if (state == "connected") {
            CallStateStore.remove(cid)
            CallService.start(reactApplicationContext)
        } else if (state == "ended") {
            CallStateStore.remove(cid)
            CallService.stop(reactApplicationContext)
        }
    }

    /**
     * Rings an incoming call through the self-managed Telecom phone account.
     * The call is recorded first; if the account can't be registered or
     * Telecom is unavailable, nothing rings.
     */
    @ReactMethod
    fun showIncomingCall(cid: String, from: String?) {
        if (cid.isEmpty()) return
        CallStateStore.record(cid, from)
        // Registration runs on every incoming call; Telecom replaces an account already registered
        // under the same handle.
        if (!ensurePhoneAccount()) return
        val tm = telecom() ?: return
        val extras = Bundle().apply {
            putString("cid", cid)
            if (from != null) putString("from", from)
        }
        val callAttrs = Bundle().apply {
            // The cid is the scheme-specific part, so cid abc gives the address ifantasy:abc.
            putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, Uri.fromParts("ifantasy", cid, null))
            putBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS, extras)
            putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, phoneAccountHandle())
        }
        try {
            tm.addNewIncomingCall(phoneAccountHandle(), callAttrs)
        } catch (e: Exception) {
            // Telecom refused the call — stay silent.
        }
    }

    private fun ensurePhoneAccount(): Boolean {
        // False when PhoneAccountSupport reports no support, Telecom is missing, or building or
        // registering throws.
        if (!PhoneAccountSupport.isSupported()) return false
        val tm = telecom() ?: return false
        return try {
            val account = PhoneAccount.builder(phoneAccountHandle(), "Example Chat")
                .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                .build()
            tm.registerPhoneAccount(account)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun phoneAccountHandle() =
        PhoneAccountHandle(
            ComponentName(reactApplicationContext, IncomingCallConnectionService::class.java),
            ACCOUNT_ID,
        )

    /**
     * as? yields null rather than throwing when the service is absent.
     */
    private fun telecom() =
        reactApplicationContext.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager

    companion object {
        private const val ACCOUNT_ID = "ifantasy-messages-calls"
    }

    override fun invalidate() {
        CallStateStore.setContext(null)
        super.invalidate()
    }
}
