/*
 * Stores meter data maps as JSON strings in legacy SharedPreferences, one entry per key. Only
 * Long, Int and array values survive a round trip. set drops any other type without a word, while
 * get logs unknown types and skips them.
 */
package fi.selbenix.maggio.library.paywall

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils

import org.json.JSONArray
import org.json.JSONObject

internal class SharedPreferencesMeterDataStore(context: Context) : MeterDataStore {
    private val prefs = AndroidVersionUtils.legacyPreferences(context)

    override fun get(key: String): Map<String, Any?>? {
        // Returns null when nothing is stored under the key. A stored string that isn't valid JSON
        // makes the JSONObject constructor throw.
        val jsonString = prefs.getString(key, null) ?: return null
        val json = JSONObject(jsonString)
        val map = mutableMapOf<String, Any>()
        // org.json parses numbers that fit in an Int as Int, so a stored 5L comes back as Int 5,
        // not Long.
        json.keys().forEach { key ->
            when (val value = json[key]) {
                is Long -> map[key] = value
                is Int -> map[key] = value
                is JSONArray -> {
                    // Each element is cast to String, so an array stored with non-string elements
                    // throws ClassCastException here. An empty array gives an empty Array, since
                    // 0..-1 is an empty range.
                    map[key] = (0..(value.length() - 1))
                            .map { index -> value[index] as String }
                            .toTypedArray()
                }
                else -> Log.warn("Unknown type for value: $value")
            }
        }
        return map
    }

    override fun set(key: String, value: Map<String, Any?>?) {
        if (value == null) {
            // A null value passed to putString removes the entry, so a later get returns null.
            prefs.edit().putString(key, null).apply()
        } else {
            val json = JSONObject()
            value.keys.forEach { key ->
                val itemValue = value[key]
                when (itemValue) {
                    is Long -> json.put(key, itemValue)
                    is Int -> json.put(key, itemValue)
                    is Array<*> -> {
                        val jsonArray = JSONArray()
                        itemValue.forEach(jsonArray::put)
                        json.put(key, jsonArray)
                    }
                }
            }
            val jsonString = json.toString()
            // apply writes asynchronously, but a get right after set already reads the new value
            // from memory.
            prefs.edit().putString(key, jsonString).apply()
        }
    }
}
