/*
 * Holds a catalog diff read from JSON with Gson, which maps the snake_case keys onto the fields.
 * fromData logs a parse failure and returns null instead of throwing.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log

data class CatalogDiff(
    @SerializedName("issues_hash")
    val issuesHash: String,
    @SerializedName("previous_issues_hash")
    val previousIssuesHash: String,
    @SerializedName("issues_diff")
    val diff: Array<DiffOperation>
) {
    /**
     * Compares only the two hashes: "a" against "b" counts as a change, and equal hashes count as
     * no change whatever the diff array holds.
     */
    val containsChanges: Boolean
        get() = issuesHash != previousIssuesHash

    companion object {
        fun fromData(json: String): CatalogDiff? {
            return try {
                gson.fromJson(json, CatalogDiff::class.java)
            } catch (e: Exception) {
                Log.error("Error parsing CatalogDiff: $e")
                null
            }
        }

        private val gson by lazy { Gson() }
    }
}
