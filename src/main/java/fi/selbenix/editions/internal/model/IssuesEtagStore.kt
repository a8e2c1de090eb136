/*
 * Keeps etag strings in SharedPreferences: one global value under a fixed key, and one value per
 * feed stored under that key with the feed id appended. Passing null to either setter removes the
 * key instead of storing anything, so the matching getter then returns null. clear() drops the
 * global value and every key that shares the prefix.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

import fi.selbenix.common.extensions.editAndCommit

/**
 * Per-feed keys are this string followed directly by the id, so feed "42" is stored under the
 * prefix plus "42". A prefix match can therefore find all of them.
 */
private const val KEY_ISSUES_ETAG = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_ETAG"

class IssuesEtagStore(
    private val sharedPreferences: SharedPreferences
) {
    var etag: String?
        get() {
            return sharedPreferences.getString(KEY_ISSUES_ETAG, null)
        }
        set(value) {
            if (value == null) {
                sharedPreferences
                    .edit()
                    .remove(KEY_ISSUES_ETAG)
                    .apply()
            } else {
                sharedPreferences
                    .edit()
                    .putString(KEY_ISSUES_ETAG, value)
                    .apply()
            }
        }

    fun clear() {
        etag = null
        // The filter matches the global key and all per-feed keys, because each one starts with
        // the same prefix. Any other key beginning with this prefix is removed too.
        val keysToDelete = sharedPreferences.all.keys.filter { it.startsWith(KEY_ISSUES_ETAG) }
        sharedPreferences.editAndCommit {
            for (key in keysToDelete) {
                this.remove(key)
            }
        }
    }

    fun etagForFeedId(id: String): String? {
        return sharedPreferences.getString(KEY_ISSUES_ETAG + id, null)
    }

    fun saveEtagForFeedId(
        id: String,
        etag: String?
    ) {
        if (etag == null) {
            sharedPreferences
                .edit()
                .remove(KEY_ISSUES_ETAG + id)
                .apply()
        } else {
            sharedPreferences
                .edit()
                .putString(KEY_ISSUES_ETAG + id, etag)
                .apply()
        }
    }
}
