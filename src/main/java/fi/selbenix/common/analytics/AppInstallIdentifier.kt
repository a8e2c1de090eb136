/*
 * Supplies a per-install identifier kept in SharedPreferences. The first read generates a random
 * UUID and saves it with apply; later reads return the stored value. provider is a shared slot
 * that callers may set.
 */
package fi.selbenix.common.analytics

import android.content.SharedPreferences
import java.util.UUID

class AppInstallIdentifier(private val prefs: SharedPreferences) {
    val id: String
        get() {
            return prefs.getString(PREFERENCE_UUID_KEY, null) ?: run {
                val randomUUID = UUID.randomUUID().toString()
                prefs.edit().putString(PREFERENCE_UUID_KEY, randomUUID).apply()
                randomUUID
            }
        }

    companion object {
        private const val PREFERENCE_UUID_KEY = "app_install_id"

        var provider: AppInstallIdentifier? = null
    }
}
