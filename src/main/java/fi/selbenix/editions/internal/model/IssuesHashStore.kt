/*
 * Keeps one hash string per feed id in SharedPreferences, under a shared prefix plus the id, and
 * saving null removes that feed's entry. clear() collects every key starting with the prefix and
 * removes them all in one editAndCommit block.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences

import fi.selbenix.common.extensions.editAndCommit

class IssuesHashStore(
    private val sharedPreferences: SharedPreferences
) {
    /**
     * Unlike the etag store, there is no standalone global value here, only prefixed per-feed
     * keys.
     */
    private val KEY_ISSUES_HASH = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH"
    fun clear() {
        val keysToDelete = sharedPreferences.all.keys.filter { it.startsWith(KEY_ISSUES_HASH) }
        sharedPreferences.editAndCommit {
            for (key in keysToDelete) {
                this.remove(key)
            }
        }
    }

    fun issuesHashForFeedId(id: String): String? {
        return sharedPreferences.getString(KEY_ISSUES_HASH + id, null)
    }

    fun saveIssuesHashForFeedId(
        id: String,
        hash: String?
    ) {
        if (hash == null) {
            sharedPreferences
                .edit()
                .remove(KEY_ISSUES_HASH + id)
                .apply()
        } else {
            sharedPreferences
                .edit()
                .putString(KEY_ISSUES_HASH + id, hash)
                .apply()
        }
    }
}
