// Stand-in for React Native's bridge (react-android is not served here): the members this app calls.
package com.facebook.react.bridge

/** Makes the maps that are handed to JS. */
object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = WritableMap()
}

/** A map handed to JS; a plain map here, read back with the getters. */
class WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }
  fun putInt(key: String, value: Int) { values[key] = value }
  fun putDouble(key: String, value: Double) { values[key] = value }

  fun getString(key: String): String? = values[key] as String?
  fun getInt(key: String): Int = values[key] as Int
  fun getDouble(key: String): Double = values[key] as Double

  override fun toString() = values.toString()
}
