/*
 * Keeps the app configuration as raw JSON in shared preferences and as a parsed object, and pushes
 * each parsed value to subscribers. The constructor loads and parses the stored string.
 * setAppConfig replaces the stored string, both fields and the emitted value only when the new
 * JSON parses.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import com.google.gson.Gson
import fi.selbenix.common.Log
import fi.selbenix.common.analytics.http.BoundParameter
import fi.selbenix.common.analytics.http.BoundParameterParser
import fi.selbenix.common.extensions.editAndApply
import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.rxjava.subjects.BehaviorSubject

public class AppconfigStore(
    private val preferences: SharedPreferences,
) {
    private val gson: Gson by lazy {
        GsonProvider.defaultGson.newBuilder()
            .apply {
                registerTypeAdapter(BoundParameter::class.java, BoundParameterParser())
            }
            .create()
    }

    /**
     * Replays the latest configuration to new subscribers. Nothing is emitted while no
     * configuration has parsed.
     */
    private val appconfigListenerSubject: BehaviorSubject<Appconfig> = BehaviorSubject.create<Appconfig>()

    public val appconfigListener: CurrentValueObservable<Appconfig> = CurrentValueObservable(
        appconfigListenerSubject,
    )

    public var appconfigJsonString: String? = null
        private set

    public var appconfig: Appconfig? = null
        private set

    init {
        appconfigJsonString = preferences.getString(APPCONFIG_KEY, null)
        // If the stored text fails to parse, appconfig stays null while appconfigJsonString keeps
        // the raw text.
        appconfig = parseAppconfig(appconfigJsonString)
        updateSubject(appconfig)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun parseAppconfig(json: String?): Appconfig? {
        return try {
            // Any exception is logged and becomes null, which callers treat as a rejected
            // configuration.
            gson.fromJson(json, Appconfig::class.java)
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

    /**
     * Sets the new app configuration.
     */
    public fun setAppConfig(json: String): Boolean {
        // Invalid JSON returns false and changes no state. On success, preferences are written
        // before the fields are set and the value is emitted.
        return parseAppconfig(json)?.let {
            preferences.editAndApply {
                putString(APPCONFIG_KEY, json)
            }

            appconfigJsonString = json
            appconfig = it
            updateSubject(it)
            true
        } ?: false
    }

    private fun updateSubject(appconfig: Appconfig?) {
        appconfig?.let {
            appconfigListenerSubject.onNext(it)
        }
    }

    private companion object {
        private const val APPCONFIG_KEY = "richieappconfig"
    }
}
