/*
 * Rings calls through IncomingCallModule and Robolectric's Telecom shadow. It checks the
 * connection that IncomingCallConnectionService builds, what JS reads of the pending and answered
 * call, the start and stop of CallService, and that answers and declines queue while no React
 * context is present. CallStateStore outlives each test's Host, so every test ends by clearing it.
 */
package com.telmetra.app

import android.content.Context
import android.content.Intent
import android.telecom.Connection
import android.telecom.TelecomManager
import calling.CallStateStore
import calling.IncomingCallConnectionService
import com.facebook.react.bridge.WritableMap
import com.telmetra.app.calls.CallService
import com.telmetra.app.calls.IncomingCallModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IncomingCallTest {
  private val host = Host()
  private val calls = host.module<IncomingCallModule>()
  private val telecom = host.app.getSystemService(Context.TELECOM_SERVICE) as TelecomManager

  /** Rings a call and lets Telecom create its connection, as the system does. */
  private fun ring(cid: String, from: String): Connection {
    calls.showIncomingCall(cid, from)
    // allowIncomingCall has the shadow create the connection through the service's
    // onCreateIncomingConnection.
    return shadowOf(telecom).allowIncomingCall(shadowOf(telecom).lastIncomingCall)!!
  }

  private fun cidAndFrom(call: WritableMap) = call.getString("cid") to call.getString("from")

  /**
   * Settles the given read and turns its map into (cid, from), or null when it resolves null.
   */
  private fun call(read: (JsPromise) -> Unit): Pair<String?, String?>? =
    (JsPromise().also(read).await().value as WritableMap?)?.let(::cidAndFrom)

  private fun events(of: Host = host) = of.context.emittedEvents.map { (name, data) -> name to cidAndFrom(data as WritableMap) }

  /** The store is a process-wide object: drop what a test left in it. */
  @After
  fun dropStoredCalls() {
    // remove clears a slot only for its own cid, so each stored call is removed by name.
    listOfNotNull(CallStateStore.peekPending(), CallStateStore.getInitial()).forEach { CallStateStore.remove(it.first) }
  }

  @Test
  fun showIncomingCallRingsThroughTheSelfManagedAccount() {
    val connection = ring("abc", "Ann")
    val handle = telecom.selfManagedPhoneAccounts.single()
    assertEquals(IncomingCallConnectionService::class.java.name, handle.componentName.className)
    assertEquals(Connection.STATE_RINGING, connection.state)
    assertEquals("Ann", connection.callerDisplayName)
    assertEquals("ifantasy:abc", connection.address.toString())
    connection.onAnswer()
    // The test expects the answer event at once, with no flush.
    assertEquals(listOf("answer" to ("abc" to "Ann")), events())

    calls.showIncomingCall("", "Bob")
    // A call with an empty cid does not reach Telecom, so the count stays at one.
    assertEquals(1, shadowOf(telecom).allIncomingCalls.size)
    // Answering set the initial call but left pending as it was, so it still reads abc.
    assertEquals("abc" to "Ann", call(calls::peekPendingCall))
  }

  @Test
  fun jsReadsThePendingAndTheAnsweredCall() {
    val connection = ring("c2", "Cat")
    assertEquals("c2" to "Cat", call(calls::peekPendingCall))
    assertNull(call(calls::getInitialCall))
    connection.onAnswer()
    assertEquals("c2" to "Cat", call(calls::getInitialCall))
    // Connecting is expected to clear both the pending and the initial call.
    calls.updateCall("c2", "connected")
    assertNull(call(calls::peekPendingCall))
    assertNull(call(calls::getInitialCall))
  }

  @Test
  fun callStateStartsAndStopsTheForegroundCallService() {
    calls.showIncomingCall("c3", "Dan")
    calls.updateCall("c3", "connected")
    val started = shadowOf(host.app).nextStartedService
    assertEquals(CallService::class.java.name, started.component!!.className)
    assertNull(call(calls::peekPendingCall))
    // Running onStartCommand with the started intent is what puts up the foreground notification
    // checked next.
    val service = Robolectric.buildService(CallService::class.java, started).create().startCommand(0, 1).get()
    val shown = shadowOf(service).lastForegroundNotification
    assertEquals("Call in progress", shown.extras.getString("android.title"))

    calls.updateCall("c3", "ended")
    assertEquals(CallService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
    calls.endCall("c3", null)
    assertEquals(CallService::class.java.name, shadowOf(host.app).nextStoppedService.component!!.className)
  }

  @Test
  fun answersAndDeclinesWaitWithoutAContextUntilFlushed() {
    val first = ring("c4", "Eve")
    val second = ring("c5", "Fay")
    // After invalidate the test expects no events, so the answer and the decline stay queued in
    // CallStateStore.
    calls.invalidate()
    first.onAnswer()
    second.onReject()
    assertEquals(Connection.STATE_DISCONNECTED, second.state)
    assertEquals(emptyList<Any>(), events())

    val reloaded = Host()
    // A second Host stands for a reloaded JS side; its flush emits both queued actions in the
    // order they happened.
    reloaded.module<IncomingCallModule>().flushActions()
    assertEquals(
      listOf("answer" to ("c4" to "Eve"), "decline" to ("c5" to "Fay")),
      events(reloaded),
    )
    // Ringing c5 replaced c4 as the pending call, and declining c5 cleared it, so nothing is
    // pending.
    assertNull(call(reloaded.module<IncomingCallModule>()::peekPendingCall))
  }
}
