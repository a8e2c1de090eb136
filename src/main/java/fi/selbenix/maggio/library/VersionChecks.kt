/*
 * Runs a cleanup of cached issue data at most once. It deletes the issues JSON file, clears the
 * stored etag and records a flag in legacy preferences, so later calls return early. The getter
 * and setter use the same preference key, which must stay identical or the cleanup would repeat.
 */
package fi.selbenix.maggio.library

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.model.IssuesEtagStore
import java.io.File

class VersionChecks(
    private val context: Context,
    private val issuesEtagStore: IssuesEtagStore,
    private val issuesJsonFile: File
) {

    private val preferences: SharedPreferences = AndroidVersionUtils.legacyPreferences(context)

    // One-time cleanup of the cached issues data, remembered in preferences
    fun performClearEtagAndIssuesJsonFor201911039() {
        if (didClearEtagAndIssuesJsonFor201911039) {
            return
        }
        // The delete result is not checked, so a file that is already missing still lets the
        // cleanup finish and the flag be set.
        issuesJsonFile.delete()
        issuesEtagStore.etag = null
        setDidClearEtagAndIssuesJsonFor201911039()
    }

    private val didClearEtagAndIssuesJsonFor201911039: Boolean
        get() {
            return preferences.getBoolean(
                "did_clear_etag_and_issues_json_for_201911039",
                false
            )
        }

    private fun setDidClearEtagAndIssuesJsonFor201911039() {
        // apply writes to disk asynchronously, but the in-memory preferences show the flag at
        // once, so a second call in the same process already returns early.
        preferences.edit().putBoolean(
            "did_clear_etag_and_issues_json_for_201911039",
            true
        ).apply()
    }

    companion object {
        @JvmStatic
        fun create(
            context: Context,
            issuesEtagStore: IssuesEtagStore,
            issuesJsonFile: File,
        ): VersionChecks {
            return VersionChecks(context, issuesEtagStore, issuesJsonFile)
        }
    }
}
