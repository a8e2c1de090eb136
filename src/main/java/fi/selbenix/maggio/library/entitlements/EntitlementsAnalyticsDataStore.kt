/*
 * Persists a map of analytics data as JSON in a private shared-preferences file, wrapped in a
 * one-field holder before serialization. Reads parse the holder back and unwrap its map, while
 * writes either store fresh JSON or, when given null, remove the entry.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.Context
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.editAndApply

/**
 * Stores entitlements analytics data in shared preferences, serialized as JSON.
 *
 * Reading returns null if nothing is stored or the stored value can't be parsed.
 **/
class EntitlementsAnalyticsDataStore(context: Context, private val gson: Gson) {
    private val prefs = context.getSharedPreferences(
            "entitlements_analytics_data",
            Context.MODE_PRIVATE
    )

    /**
     * The map is wrapped so the stored JSON is an object with a single data field, and it is
     * parsed back through this class.
     */
    data class SerializedAnalyticsData(val data: Map<*, *>)

    fun getAnalyticsData(): Map<*, *>? {
        return prefs.getString(KEY, null)?.let { string ->
            runCatching {
                gson.fromJson(string, SerializedAnalyticsData::class.java)
            }.onFailure {
                Log.warn(it)
            }.getOrNull()
        }?.data
    }

    fun setAnalyticsData(data: Map<*, *>?) {
        if (data != null) {
            val string = runCatching {
                gson.toJson(SerializedAnalyticsData(data))
            }.onFailure {
                Log.warn(it)
            }.getOrNull()

            // If serialization fails, the previously stored value stays in place rather than being
            // removed.
            if (string != null) {
                prefs.editAndApply {
                    putString(KEY, string)
                }
            }
        } else {
            prefs.editAndApply {
                remove(KEY)
            }
        }
    }

    private companion object {
        const val KEY = "analytics_data"
    }
}
