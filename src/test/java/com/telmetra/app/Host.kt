/*
 * Wires up for a test what React Native's host would: the Robolectric application, a MainActivity
 * taken through setup, one React context resumed on that activity, and the modules from the app's
 * own package list. JsPromise and waitUntil let a test wait for work that a module finishes on
 * another thread.
 */
package com.telmetra.app

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** Plays React Native's host: starts the app and MainActivity, makes the context, registers the modules. */
class Host {
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  /**
   * onHostResume gives the context a current activity, which the tests expect modules to start
   * activities and request permissions from.
   */
  val context = ReactApplicationContext(app).apply { onHostResume(activity) }
  val modules: List<NativeModule> = app.reactNativeHost.getPackages().flatMap { it.createNativeModules(context) }

  inline fun <reified T> module(): T = modules.filterIsInstance<T>().single()
}

/** The promise a JS call waits on: keeps what it was settled with. */
class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null

  override fun resolve(value: Any?) { this.value = value; settled.countDown() }
  override fun reject(code: String, message: String?) { this.code = code; settled.countDown() }
  override fun reject(code: String, throwable: Throwable?) { this.code = code; settled.countDown() }

  /**
   * Fails with IllegalStateException when 30 s pass with the promise unsettled.
   */
  fun await(): JsPromise = apply { check(settled.await(30, TimeUnit.SECONDS)) { "promise not settled" } }
  val map: WritableMap get() = await().value as WritableMap
}

/** Waits, up to 10 s, for what a module's background thread does after it settles. */
fun waitUntil(condition: () -> Boolean) {
  val deadline = System.currentTimeMillis() + 10_000
  // Polls every 20 ms and returns quietly at the deadline, so the caller's own assert is what
  // reports a timeout.
  while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(20)
}
