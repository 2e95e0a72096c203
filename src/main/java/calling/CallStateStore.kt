/*
 * Keeps one process-wide record of the ringing call, the answered call and a queue of
 * answer/decline events. Those events reach JS as device events once a React context is set; until
 * then they wait, in order, for a later flush. Every member is synchronized on the object, so
 * Telecom callbacks and JS calls share one state.
 */
package calling

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The incoming call as native code knows it, and the answer/decline actions that JS has yet to
 * receive. Calls are (cid, from) pairs.
 */
object CallStateStore {
  private var context: ReactApplicationContext? = null
  /**
   * One slot only: record overwrites it, so ringing a second call replaces the first.
   */
  private var pending: Pair<String, String?>? = null
  private var initial: Pair<String, String?>? = null
  private val actions = ArrayList<Pair<String, Pair<String, String?>>>()

  @Synchronized
  fun setContext(reactContext: ReactApplicationContext?) {
    context = reactContext
  }

  /** Keeps the ringing call until [remove]. */
  @Synchronized
  fun record(cid: String, from: String?) {
    pending = cid to from
  }

  @Synchronized
  fun peekPending(): Pair<String, String?>? = pending

  /** The answered call, for a JS side that starts after the answer. */
  @Synchronized
  fun getInitial(): Pair<String, String?>? = initial

  @Synchronized
  fun remove(cid: String) {
    // Each slot is cleared only when it holds this cid.
    if (pending?.first == cid) pending = null
    if (initial?.first == cid) initial = null
  }

  @Synchronized
  fun answer(cid: String, from: String?) {
    // Pending stays set after an answer; only remove clears it.
    initial = cid to from
    actions.add("answer" to (cid to from))
    flush()
  }

  @Synchronized
  fun decline(cid: String, from: String?) {
    if (pending?.first == cid) pending = null
    actions.add("decline" to (cid to from))
    flush()
  }

  /** Emits the queued actions in order as device events; with no context they wait. */
  @Synchronized
  fun flush() {
    val ctx = context ?: return
    for ((name, call) in actions) {
      ctx.emitDeviceEvent(name, Arguments.createMap().apply {
        putString("cid", call.first)
        putString("from", call.second)
      })
    }
    actions.clear()
  }
}
