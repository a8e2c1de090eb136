/*
 * Reads the locally stored issues JSON on a background executor and streams each parsed issue into
 * a list. It then converts the list to catalog issues and hands it, with any parsing exception,
 * back on the main executor. The file location is fixed when the loader is built. A parse failure
 * also calls the error handler before the result is delivered.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import androidx.core.util.AtomicFile

import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.MaggioIssue
import fi.selbenix.editions.internal.model.RemoteIssue
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.editions.internal.util.IssueResourceSelector
import io.sentry.instrumentation.file.SentryFileInputStream

import java.io.File
import java.util.concurrent.Executor

class AllIssuesLoader(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
    private val issuesParsingErrorHandler: () -> Unit,
) {
    /**
     * Resolved once at construction, so a later change of storage option does not change where
     * this loader reads.
     */
    private val issuesJsonFile: File? = DataStorage.issuesJsonFile(context, storageLocationProvider.invoke())

    fun loadIssues(result: (List<MaggioIssue>, Exception?) -> Unit) {
        val remoteIssues = mutableListOf<RemoteIssue>()
        val resourceSelector = IssueResourceSelector.from(context)
        val parser = object : IssuesJsonStreamParser(resourceSelector) {
            override fun onIssue(issue: RemoteIssue) {
                remoteIssues.add(issue)
            }
        }
        backgroundExecutor.execute {
            val file = issuesJsonFile
            var maggioIssues: List<MaggioIssue> = emptyList()
            var exception: Exception? = null
            // A missing file is not an error: the caller gets an empty list and a null exception.
            if (file != null && file.exists()) {
                val startTime = System.currentTimeMillis()
                try {
                    // openRead() restores a leftover backup and drops a stale pending file before opening
                    parser.parse(SentryFileInputStream.Factory.create(AtomicFile(file).openRead(), file))
                    // Reached only when parsing finishes, so issues collected before a failure are
                    // dropped and the result stays empty.
                    maggioIssues = remoteIssues.map { MaggioIssue(it, false, false, null) }
                } catch (e: Exception) {
                    Log.debug("Error parsing issues: $e")
                    issuesParsingErrorHandler.invoke()
                    exception = e
                }
                val endTime = System.currentTimeMillis()
                Log.debug { "Parsing duration: ${(endTime - startTime) / 1000.0} seconds" }
            }
            mainExecutor.execute {
                result(maggioIssues, exception)
            }
        }
    }
}
