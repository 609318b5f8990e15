/*
 * Stand-in for React Native: the maps and arrays that cross to and from JS, and Arguments, which
 * makes them (makeNativeMap turns a java.util.Map into what JS would hand over).
 */
package com.facebook.react.bridge

import org.json.JSONArray
import org.json.JSONObject

/**
 * React Native's ReadableMap also has getters for booleans, numbers, arrays and value types; this
 * stub declares only these four.
 */
interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun getString(name: String): String?

  fun getMap(name: String): ReadableMap?

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putBoolean(key: String, value: Boolean)
}

interface WritableArray {
  fun pushString(value: String?)
}

class JavaOnlyMap(private val values: MutableMap<String, Any?> = HashMap()) : WritableMap {
  override fun hasKey(name: String) = values.containsKey(name)

  override fun getString(name: String) = values[name] as String?

  override fun getMap(name: String) = values[name] as ReadableMap?

  override fun toHashMap() = HashMap(values)

  override fun putString(key: String, value: String?) {
    values[key] = value
  }

  override fun putBoolean(key: String, value: Boolean) {
    values[key] = value
  }

  override fun toString() = JSONObject(values).toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun pushString(value: String?) {
    values.add(value)
  }

  override fun toString() = JSONArray(values).toString()
}

object Arguments {
  @JvmStatic fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic fun createArray(): WritableArray = JavaOnlyArray()

  @Suppress("UNCHECKED_CAST")
  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>): WritableMap =
    JavaOnlyMap(map.mapValuesTo(HashMap()) { (_, v) -> if (v is Map<*, *>) makeNativeMap(v as Map<String, Any?>) else v })
}
