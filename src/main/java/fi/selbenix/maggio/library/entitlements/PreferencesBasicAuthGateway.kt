/*
 * Reads the stored Basic auth header value from SharedPreferences, returning null when it is
 * missing or lacks the "Basic " prefix.
 */
package fi.selbenix.maggio.library.entitlements

import android.content.SharedPreferences

class PreferencesBasicAuthGateway(
    private val preferences: SharedPreferences
) : BasicAuthGateway {
    override val basicAuth: String?
        get() = preferences.getString("fi.selbenix.maggio.library.UserProfile.AUTH", null)?.takeIf { it.startsWith("Basic ") }
}
