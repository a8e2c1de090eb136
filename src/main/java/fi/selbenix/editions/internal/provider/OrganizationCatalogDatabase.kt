/*
 * Manages an organization's SQLite catalog file. It reads hash and generation values from the meta
 * table and applies line-based SQL diffs. Before a diff runs, its header's previous_issues_hash
 * must match the catalog's current issues_hash. The connection is opened lazily and closed at the
 * end of metadata() and at the end of a diff that reaches its statements.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import android.text.TextUtils
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import android.database.sqlite.SQLiteDatabase
import org.json.JSONObject

class OrganizationCatalogDatabase(val organization: String, val path: String) {
    /**
     * issuesHash and generation are required; previousIssuesHash may be missing from the meta
     * table.
     */
    data class MetaData(val issuesHash: String, val generation: String, val previousIssuesHash: String?)

    /**
     * Stays null while closed or when opening failed; every use goes through ?. so a missing
     * connection turns queries into no-ops.
     */
    private var db: SQLiteDatabase? = null

    private fun open() {
        if (null != db) return
        try {
            // Exceptions are swallowed here, leaving db null; metadata() then returns null.
            db = SQLiteDatabase.openDatabase(path, null, 2)
        } catch (e: Exception) {
        }
    }

    private fun close() {
        db?.close()
        db = null
    }

    /**
     * Reads meta as key/value rows, with the key in column 0 and the value in column 1; a later
     * row with the same key overwrites the earlier one. Rows issues_hash=h2 and generation=7 give
     * MetaData("h2", "7", null); if either row is missing the result is null.
     */
    private fun metadataWithDBOpen(): MetaData? {
        var cursor: Cursor? = null
        var issuesHash: String? = null
        var generation: String? = null
        var previousIssuesHash: String? = null

        try {
            // With no open connection this returns null before any rows are read.
            cursor = db?.rawQuery("SELECT * FROM meta", null) ?: return null
            while (cursor.moveToNext()) {
                when (cursor.getString(0)) {
                    "issues_hash" -> {
                        issuesHash = cursor.getString(1)
                    }
                    "previous_issues_hash" -> {
                        previousIssuesHash = cursor.getString(1)
                    }
                    "generation" -> {
                        generation = cursor.getString(1)
                    }
                }
            }
        } catch (e: Exception) {
            Log.error("Getting metadata from $organization: ${e.localizedMessage}")
        } finally {
            cursor?.close()
        }

        if (issuesHash != null && generation != null) {
            Log.info("Metadata for $organization is $issuesHash")
            return MetaData(issuesHash, generation, previousIssuesHash)
        }
        return null
    }

    /**
     * Wraps the read with open() and close(), so callers need no connection handling.
     */
    fun metadata(): MetaData? {
        open()
        return metadataWithDBOpen().also {
            close()
        }
    }

    /**
     * A null head means the diff has no merge header and passes without any check. Otherwise the
     * prefix is stripped and the rest is parsed as JSON. For example,
     * {"previous_issues_hash":"h1"} passes only when the catalog's issues_hash is h1; parse errors
     * and missing metadata are reported and return false.
     */
    private fun validateDiffPreconditions(diffHead: String?): Boolean {
        if (diffHead != null) {
            // The head is trimmed by the caller, so only the single space after the colon has to
            // be removed.
            val mergedInfoJsonString = diffHead.removePrefix("-- richie-sqlite-diff-merged: ")
            try {
                val mergedInfo = JSONObject(mergedInfoJsonString)
                val previousHash = mergedInfo.getString("previous_issues_hash")
                val catalogMetadata = metadataWithDBOpen()
                if (catalogMetadata == null) {
                    RichieErrorReporting.INSTANCE.sendErrorReport(
                        "Unable to apply diff",
                        "Can't read metadata from catalog DB",
                        mapOf(
                            Pair("DIFF_INFO", diffHead)
                        )
                    )
                    return false
                    // Unable to apply diff and have no metadata
                } else if (catalogMetadata.issuesHash == previousHash) {
                    // Good, we're at the correct state of the database
                } else {
                    RichieErrorReporting.INSTANCE.sendErrorReport(
                        "Unable to apply diff",
                        "Catalog DB hash doesn't match",
                        mapOf(
                            Pair("DIFF_INFO", diffHead)
                        )
                    )
                    return false
                }
            } catch (e: Exception) {
                RichieErrorReporting.INSTANCE.sendErrorReport(
                    "Unable to apply diff",
                    "Catalog diff head can't be parsed",
                    mapOf(
                        Pair("DIFF_INFO", diffHead)
                    )
                )
                return false
            }
        }
        return true
    }

    fun applyDiff(diffString: String): Boolean {
        open()

        if (TextUtils.isEmpty(diffString)) {
            return true
        }

        val diffLines = diffString.split("\n")
        // The merge header is recognised only on the first line; anywhere else it is treated as a
        // comment.
        val head = diffLines.firstOrNull()?.takeIf { it.trim().startsWith("-- richie-sqlite-diff-merged:") }
        if (!validateDiffPreconditions(head?.trim())) {
            return false
        }

        var errored = false
        db?.apply {
            // All diff statements run in one transaction, so an exception on any line discards
            // every earlier change of the same diff.
            beginTransaction()

            try {
                for (line in diffLines) {
                    val removedWhitespace = line.trim()

                    // The match is case-sensitive and done after trimming; the header line starts
                    // with "--" and is therefore skipped below.
                    if (
                        removedWhitespace.startsWith("INSERT") ||
                        removedWhitespace.startsWith("UPDATE") ||
                        removedWhitespace.startsWith("DELETE")
                    ) {
                        // Data-modifying statements go through execSQL.
                        execSQL(removedWhitespace)
                    } else {
                        // Skip empty lines and comment lines.
                        if (!(
                                removedWhitespace.trim().startsWith("--") ||
                                removedWhitespace.isBlank()
                                )
                        ) {
                            // Lines other than INSERT, UPDATE and DELETE go through rawQuery. The
                            // cursor is stepped once so the statement executes, then closed,
                            // because only the statement's execution matters.
                            rawQuery(removedWhitespace, null).use { it.moveToFirst() }
                        }
                    }
                }
                // Only reached when every line ran without an exception, which is what lets
                // endTransaction commit.
                setTransactionSuccessful()
            } catch (e: Exception) {
                Log.error("Error applying diff")
                errored = true
                RichieErrorReporting.INSTANCE.sendErrorReport(
                    "Exception applying diff to DB",
                    "Catalog DB Diff",
                    mapOf(
                        Pair("DIFF_INFO", diffString),
                        Pair("Exception message", e.message),
                        Pair("Exception class name", e.javaClass.name)
                    )
                )
            } finally {
                // Commits when the transaction was marked successful, otherwise rolls back.
                endTransaction()
            }
        }
        close()
        // True when no statement threw; false means the catalog is still in its pre-diff state.
        return !errored
    }
}
