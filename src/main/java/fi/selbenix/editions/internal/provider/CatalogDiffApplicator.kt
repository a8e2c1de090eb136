/*
 * Applies an incremental diff of add and remove operations to a cached catalog JSON string and
 * yields the updated catalog text. applyDiffToCatalog parses the catalog and checks that its
 * issues_hash equals the diff's previousIssuesHash. It then hands the issues array to applyDiff,
 * which walks the operations in order and mutates that array in place. Any failed check sends an
 * error report carrying the hashes, URL and response headers, and the Single is rejected. On
 * success the catalog gets the diff's new hash and the modified array. The report metadata uses
 * the private key constants at the end.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.rx.Singles
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.rxjava.Single
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Each operation sees the array as left by the previous ones, so an index refers to the state
 * after earlier adds and removes, not to the original catalog. Returns the same array instance on
 * success. Returns null at the first failing operation, with the operations before it already
 * applied to the array.
 */
private fun applyDiff(array: JSONArray, diff: Array<DiffOperation>, currentHash: String, catalogDiff: CatalogDiff, url: String, responseHeaders: Map<String, String>): JSONArray? {

    diff.forEach { operation ->
        when (operation.operation) {

            DiffOperationType.ADD -> {
                val insertIdx = operation.index
                // An index equal to the length is accepted and appends. With 3 issues, index 3 is
                // allowed and index 4 is rejected.
                if (array.length() < insertIdx) {

                    RichieErrorReporting.INSTANCE.sendErrorReport("Diff add operation out of bounds", "Catalog Diff", mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to catalogDiff.issuesHash,
                            DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders,
                            INDEX to insertIdx,
                            ISSUES_COUNT to array.length()))
                    return null
                }

                // The issue's JSON text, present for additions; parsed into a JSONObject just
                // below.
                val issue = operation.issue
                if (issue == null) {
                    RichieErrorReporting.INSTANCE.sendErrorReport("Diff add operation doesn't have an issue", "Catalog Diff", mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to catalogDiff.issuesHash,
                            DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders))
                    return null
                }

                try {
                    // JSONObject throws when the text is not a JSON object; that case is reported
                    // here as a failed add.
                    insert(insertIdx, JSONObject(issue), array)
                } catch (e: Exception) {
                    RichieErrorReporting.INSTANCE.sendErrorReport("Diff add operation failed", "Catalog Diff", mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to catalogDiff.issuesHash,
                            DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders,
                            INDEX to insertIdx,
                            ISSUES_COUNT to array.length()))
                    return null
                }
            }

            DiffOperationType.REMOVE -> {
                val removeIdx = operation.index
                // Removal needs an existing element, so with 3 issues index 3 is already out of
                // bounds, unlike the add check above.
                if (array.length() <= removeIdx) {
                    RichieErrorReporting.INSTANCE.sendErrorReport("Diff remove operation out of bounds", "Catalog Diff", mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to catalogDiff.issuesHash,
                            DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders,
                            INDEX to removeIdx,
                            ISSUES_COUNT to array.length()))
                    return null
                }

                val indexedIssue = array.getJSONObject(removeIdx)
                val guid = indexedIssue.optString("guid")
                if (guid == null) {
                    RichieErrorReporting.INSTANCE.sendErrorReport("Diff remove operation doesn't have a guid", "Catalog Diff", mapOf(
                            CURRENT_HASH to currentHash,
                            DIFF_HASH to catalogDiff.issuesHash,
                            DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders))
                    return null
                } else {
                    val issueUUID: UUID
                    try {
                        // A guid that is not a valid UUID string throws and is reported as
                        // unparseable.
                        issueUUID = UUID.fromString(guid)
                    } catch (e: Exception) {
                        RichieErrorReporting.INSTANCE.sendErrorReport("Unable to parse guid from diff remove operation", "Catalog Diff", mapOf(
                                CURRENT_HASH to currentHash,
                                DIFF_HASH to catalogDiff.issuesHash,
                                DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                URL to url,
                                RESPONSE_HEADERS to responseHeaders))
                        return null
                    }

                    // Guards against a local array that differs from the one the server diffed:
                    // the element at the index must carry the guid the operation names.
                    if (issueUUID != operation.uuid) {
                        RichieErrorReporting.INSTANCE.sendErrorReport("Diff remove doesn't match uuid", "Catalog Diff", mapOf(
                                CURRENT_HASH to currentHash,
                                DIFF_HASH to catalogDiff.issuesHash,
                                DIFF_PREVIOUS_HASH to catalogDiff.previousIssuesHash,
                                URL to url,
                                RESPONSE_HEADERS to responseHeaders,
                                EXISTING_ISSUE_UUID to indexedIssue,
                                DIFF_OPERATION_ISSUE_UUID to operation.uuid))

                        return null
                    }

                    // JSONArray.remove shifts later elements down one place, which later
                    // operations' indices rely on.
                    array.remove(removeIdx)
                }
            }

            // An operation with no type is skipped without a report.
            null -> {}
        }
    }

    return array
}

/**
 * download may be null. The URL then falls back to a fixed placeholder and the headers to an empty
 * map, both used only in error reports. The Single is fulfilled with the re-serialized catalog or
 * rejected with an exception.
 */
fun applyDiffToCatalog(catalogData: String, download: URLDownload?, diff: CatalogDiff): Single<String> =
        Singles.fromClosure { fulfill, reject ->

            val url = download?.url?.toString() ?: "not_found"
            val responseHeaders = download?.responseHeaders ?: emptyMap()
            try {
                val catalog = JSONObject(catalogData)
                // A catalog without a hash is rejected without sending an error report.
                if (!catalog.has("issues_hash")) {
                    reject(Exception("catalog doesn't have issues hash"))
                    return@fromClosure
                }

                val currentCatalogHash = catalog.getString("issues_hash")
                // Example: with a catalog hash of "a" and a diff going from "a" to "b", the diff
                // applies; a catalog at "c" is rejected, since the diff was computed against
                // another state.
                if (currentCatalogHash != diff.previousIssuesHash) {
                    RichieErrorReporting.INSTANCE.sendErrorReport("Existing diff hash doesn't match previous hash", "Catalog Diff", mapOf(
                            CURRENT_HASH to currentCatalogHash,
                            DIFF_HASH to diff.issuesHash,
                            DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                            URL to url,
                            RESPONSE_HEADERS to responseHeaders))

                    reject(Exception("Existing diff hash '$currentCatalogHash' doesn't match previous hash '${diff.previousIssuesHash}' from response"))
                    return@fromClosure
                }

                // A missing issues array counts as empty, so only an add at index 0 can succeed on
                // it first.
                val indexedIssues: JSONArray = catalog.optJSONArray("issues") ?: JSONArray()
                val modifiedIssues = applyDiff(indexedIssues, diff.diff, currentCatalogHash, diff, url, responseHeaders)
                if(modifiedIssues == null) {
                    reject(Exception("unable to apply diff"))
                    return@fromClosure
                }

                // The hash is replaced only after every operation has succeeded, so a rejected
                // diff leaves this method without producing a catalog claiming the new hash.
                catalog.put("issues_hash", diff.issuesHash)
                catalog.put("issues", modifiedIssues)
                fulfill(catalog.toString())

            } catch (e: Exception) {
                // Catches malformed catalog JSON and other thrown errors; these are reported with
                // the exception attached and passed to reject.
                RichieErrorReporting.INSTANCE.sendErrorReport("Exception applying diff", "Catalog Diff", mapOf(
                        DIFF_HASH to diff.issuesHash,
                        DIFF_PREVIOUS_HASH to diff.previousIssuesHash,
                        URL to url,
                        RESPONSE_HEADERS to responseHeaders,
                        EXCEPTION to e))

                reject(e)
            }
        }

/**
 * Inserts by shifting elements right one slot from the end down to i, then writing the object at
 * i. Example: [A,B,C] with i=1 puts C at 3, then B at 2, then X at 1, giving [A,X,B,C].
 */
@Throws(JSONException::class)
private fun insert(i: Int, jsonObject: JSONObject, jsonArray: JSONArray) {
    // Copying from the back means no element is overwritten before it has been moved. When i
    // equals the length, the range is empty and the final put appends.
    for (q in jsonArray.length() downTo i + 1) {
        jsonArray.put(q, jsonArray[q - 1])
    }
    jsonArray.put(i, jsonObject)
}

@Throws(JSONException::class)
private fun remove(index: Int, jsonArray: JSONArray): JSONArray {
    val newArray = JSONArray()
    for (i in 0 until jsonArray.length()) {
        if (i != index) {
            newArray.put(jsonArray.get(i))
        }
    }
    return newArray
}

/**
 * Keys of the metadata maps passed with the error reports above.
 */
private const val ISSUES_COUNT = "ISSUES_COUNT"
private const val INDEX = "INDEX"
private const val CURRENT_HASH = "CURRENT_HASH"
private const val DIFF_HASH = "DIFF_HASH"
private const val DIFF_PREVIOUS_HASH = "DIFF_PREVIOUS_HASH"
private const val DIFF_OPERATION_ISSUE_UUID = "DIFF_OPERATION_ISSUE_UUID"
private const val URL = "URL"
private const val RESPONSE_HEADERS = "RESPONSE_HEADERS"
private const val EXCEPTION = "EXCEPTION"
private const val EXISTING_ISSUE_UUID = "EXISTING_ISSUE_UUID"
