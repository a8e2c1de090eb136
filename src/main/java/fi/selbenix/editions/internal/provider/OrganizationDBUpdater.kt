/*
 * Keeps a local organization catalog database current by downloading from a server. update() reads
 * the stored metadata: if there is none, the whole database is fetched from url; otherwise a diff
 * is requested for the stored hash and generation. The response's Content-Type decides whether the
 * body is applied as a diff or written to the database file. Requests run on the network context
 * and database writes on the file-write context.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import java.io.File
import kotlinx.coroutines.withContext

class OrganizationDBUpdater(
    val url: String,
    val requestFactory: UrlAsyncFactory,
    val organizationCatalogDatabase: OrganizationCatalogDatabase,
) {
    enum class ResponseType {
        DIFF,
        SQLITE3,
        UNKNOWN
    }

    /**
     * Only these two exact header values are recognized; any other value gives UNKNOWN.
     */
    private fun responseType(response: URLDownloadMemoryResponse): ResponseType {
        return when (response.responseHeader("Content-Type")) {
            "application/x-richie-sqlite-diff" -> ResponseType.DIFF
            "application/vnd.sqlite3" -> ResponseType.SQLITE3
            else -> ResponseType.UNKNOWN
        }
    }

    suspend fun update() {
        val catalogMetadata = organizationCatalogDatabase.metadata()

        if (catalogMetadata == null) {
            startFullCatalogUpdate()
        } else {
            startDiffCatalogUpdate(
                hash = catalogMetadata.issuesHash,
                generation = catalogMetadata.generation
            )
        }
    }

    private suspend fun startDiffCatalogUpdate(hash: String, generation: String) {
        withContext(CoroutineContexts.network) {
            try {
                // For example, url "base/cat/" with hash "abc" and generation "7" gives
                // "base/cat/diff/abc?generation=7". removeSuffix drops one trailing slash, so the
                // path never contains "//".
                val diffUrl = "${url.removeSuffix("/")}/diff/$hash?generation=${generation}"

                val response = requestFactory.makeMemory(diffUrl)
                processDBResponse(response)
            } catch (error: Exception) {
                Log.warn("Error getting diff for organization catalog: ${organizationCatalogDatabase.organization} - ${error.localizedMessage}")
            }
        }
    }

    private suspend fun startFullCatalogUpdate() {
        withContext(CoroutineContexts.network) {
            try {
                val response = requestFactory.makeMemory(url)
                processDBResponse(response)
            } catch (error: Exception) {
                Log.warn("Error updating organization catalog: ${organizationCatalogDatabase.organization} - ${error.localizedMessage}")
            }
        }
    }

    private suspend fun processDBResponse(response: URLDownloadMemoryResponse) {
        when (responseType(response)) {
            ResponseType.DIFF -> processDiffDBResponse(response.bytes)
            ResponseType.SQLITE3 -> processFullDBResponse(response.bytes)
            // Unrecognized responses leave the database untouched.
            ResponseType.UNKNOWN -> return
        }
    }

    private suspend fun processDiffDBResponse(bytes: ByteArray) {
        withContext(CatalogDatabaseUpdaterKt.fsWriteContext) {
            val applied = organizationCatalogDatabase.applyDiff(String(bytes))
            // A diff that can't be applied falls back to downloading the whole database
            if (!applied) {
                startFullCatalogUpdate()
            }
        }
    }

    private suspend fun processFullDBResponse(bytes: ByteArray) {
        withContext(CatalogDatabaseUpdaterKt.fsWriteContext) {
            // The diff and full paths write through the same file-write context. A false result is
            // only logged and is not retried.
            val success = Helpers.saveBytesToDisk(File(organizationCatalogDatabase.path), bytes)
            if (!success) {
                Log.error("Error saving catalog DB")
            }
        }
    }
}
