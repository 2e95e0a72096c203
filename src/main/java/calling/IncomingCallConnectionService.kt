/*
 * Turns each incoming call that Telecom hands to this service into a ringing self-managed
 * connection, taking the cid and caller from the call's extras. The connection brings MainActivity
 * forward when Telecom asks for the incoming-call UI. It passes answer and reject to
 * CallStateStore, which queues them for JS.
 */
package calling

import android.content.Context
import android.content.Intent
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import com.telmetra.app.MainActivity

/** Gets the incoming calls that IncomingCallModule adds to Telecom and reports the user's answer. */
class IncomingCallConnectionService : ConnectionService() {

  override fun onCreateIncomingConnection(
    connectionManagerPhoneAccount: PhoneAccountHandle?,
    request: ConnectionRequest,
  ): Connection {
    // Telecom hands on the EXTRA_INCOMING_CALL_EXTRAS bundle as the extras; some hosts hand on
    // the whole bundle given to addNewIncomingCall, with that one inside.
    val extras = request.extras?.let { it.getBundle(TelecomManager.EXTRA_INCOMING_CALL_EXTRAS) ?: it }
    // With no cid in the extras, the connection gets the empty string.
    val cid = extras?.getString("cid") ?: ""
    val from = extras?.getString("from")
    return IncomingConnection(this, cid, from).apply {
      connectionProperties = Connection.PROPERTY_SELF_MANAGED
      setAddress(request.address, TelecomManager.PRESENTATION_ALLOWED)
      setCallerDisplayName(from, TelecomManager.PRESENTATION_ALLOWED)
      audioModeIsVoip = true
      setRinging()
    }
  }

  private class IncomingConnection(
    private val context: Context,
    val cid: String,
    val from: String?,
  ) : Connection() {

    override fun onShowIncomingCallUi() {
      // FLAG_ACTIVITY_NEW_TASK is needed because a service, not an activity, starts it.
      context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun onAnswer() {
      setActive()
      CallStateStore.answer(cid, from)
    }

    override fun onReject() {
      // The store drops the pending call and queues the decline before the connection is
      // disconnected.
      CallStateStore.decline(cid, from)
      setDisconnected(DisconnectCause(DisconnectCause.REJECTED))
      destroy()
    }

    override fun onDisconnect() {
      setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
      destroy()
    }
  }
}
