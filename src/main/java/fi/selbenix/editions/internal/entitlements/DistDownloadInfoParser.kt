/*
 * Turns the JSON body of a distribution reply into a Result. It returns Ok with a DownloadInfo
 * when all required fields are present and valid, InvalidEntitlement when the JSON reads but lacks
 * them, and ParsingFailed when anything throws.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString

import java.net.URL

import org.json.JSONObject

internal object DistDownloadInfoParser {
    sealed class Result {
        data class Ok(val downloadInfo: DownloadInfo) : Result()
        object ParsingFailed : Result()
        object InvalidEntitlement : Result()
    }

    fun parse(json: String): Result {
        return try {
            val root = JSONObject(json)
            val archiveUrlString = root.nonEmptyString("archive_url")
            val metadataUrlString = root.nonEmptyString("metadata_url")
            val variant = root.nonEmptyString("variant_name")
            val contentVersion = root.optInt("metadata_version")
            val packageVersion = root.optInt("package_version")
            val contentIV = root.nonEmptyString("iv")
            val contentKey = root.nonEmptyString("key")
            val packageIV = root.nonEmptyString("source_iv")

            // Requires both URLs, the key, at least one of iv or source_iv, and both versions of
            // at least 1. optInt yields 0 for a missing or non-numeric version, so that case ends
            // in InvalidEntitlement. variant_name is optional.
            if (archiveUrlString != null && metadataUrlString != null && (contentIV != null || packageIV != null) && contentKey != null && contentVersion >= 1 && packageVersion >= 1) {
                // A malformed URL string throws here and is reported as ParsingFailed, not
                // InvalidEntitlement.
                val archiveUrl = URL(archiveUrlString)
                val metadataUrl = URL(metadataUrlString)
                check(contentKey != null)
                Result.Ok(
                    DownloadInfo(
                        archiveUrl,
                        metadataUrl,
                        variant,
                        contentVersion,
                        packageVersion,
                        contentIV,
                        contentKey,
                        packageIV
                    )
                )
            } else {
                Result.InvalidEntitlement
            }
        } catch (e: Exception) {
            // Invalid JSON from the JSONObject constructor also ends here, so every exception is
            // logged and collapsed into ParsingFailed.
            Log.error(e)
            Result.ParsingFailed
        }
    }
}
