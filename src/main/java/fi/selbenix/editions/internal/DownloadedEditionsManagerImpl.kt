/*
 * Removes downloaded editions through the IssueDownloader singleton and reports progress through
 * callbacks. The bulk delete runs on the caller's thread and calls completion once the loop over
 * the provider's editions ends. Both single-edition entry points share one helper whose completion
 * is posted to the main-thread executor. One launches it from the main scope. The other suspends
 * on the fs context until that completion runs.
 */
package fi.selbenix.editions.internal

import android.content.Context

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID
import java.util.concurrent.Executor

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class DownloadedEditionsManagerImpl(private val context: Context,
                                             private val downloadedEditionsProvider: DownloadedEditionsProvider,
                                             private val mainThreadExecutor: Executor
) : DownloadedEditionsManager {
    override fun deleteAllDownloadedEditions(onDeletedEdition: (editionId: UUID) -> Unit, completion: () -> Unit) {
        IssueDownloader.INSTANCE.deleteAllIssues(false)

        for (edition in downloadedEditionsProvider.downloadedEditions()) {
            // No cleanup callback is given, so each edition is reported right after this call
            // returns.
            IssueDownloader.INSTANCE.cleanIssueDownloadDir(context, edition.id.toString(), AdManagerHolder.adManager(), null)

            onDeletedEdition(edition.id)
        }

        completion()
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId, completion)
        }
    }

    suspend fun deleteEdition(editionId: UUID) {
        withContext(CoroutineContexts.fs) {
            // Resumes only when the helper's completion is executed. If cleanup never calls back,
            // this stays suspended.
            suspendCoroutine<Unit> {
                deleteEditionInCurrentContext(editionId) {
                    it.resume(Unit)
                }
            }
        }
    }


    private fun deleteEditionInCurrentContext(editionId: UUID, completion: () -> Unit) {
        IssueDownloader.INSTANCE.deleteIssue(editionId)
        IssueDownloader.INSTANCE.cleanIssueDownloadDir(context, editionId.toString(), AdManagerHolder.adManager()) {
            // Completion always goes through the main-thread executor, whichever deleteEdition
            // form started it.
            mainThreadExecutor.execute() {completion()}
        }
    }
}
