/*
 * Builds one issue-list URL per organisation and hands them to MultiListProvider. Overlapping
 * update() calls are merged, so they share one running update. The storage option is read again
 * each time a file location is needed, so storage changes take effect for later reads and writes.
 */
package fi.selbenix.editions.internal.provider

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.always
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.rxjava.Single
import java.util.concurrent.Executor

internal class EditionsListProvider(
    val context: Context,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue,
    issuesEtagStore: IssuesEtagStore,
    issuesHashStore: IssuesHashStore,
    backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption,
) : EditionsProvider
{
    private val provider: EditionsProvider
    // This is non-null only while an update started by this class has not yet finished.
    private var single: Single<Boolean>? = null

    init
    {
        // An empty list is only logged, and construction goes on with no URLs.
        if (editionOrgs.isEmpty()) Log.error("'editions_orgs' can't be empty")
        val urls = editionOrgs.map { editionsIssueListUrlTemplate.replace("{{org}}", it) }
        // Both lambdas call storageLocationProvider on every use rather than capturing the value
        // once.
        provider = MultiListProvider(urls, downloadQueue, issuesEtagStore, issuesHashStore, backgroundExecutor, { DataStorage.issuesJsonFile(context, storageLocationProvider()) }) { id -> DataStorage.issuesJsonFile(context, id, storageLocationProvider()) }
    }

    override fun update(): Single<Boolean>
    {
        // Callers arriving while an update is running get the same Single, so no second download
        // starts.
        val existingSingle = single
        if (existingSingle != null) return existingSingle

        val updateSingle = provider.update()
        single = updateSingle
        // The callback clears the cached Single when the update finishes, so the next call starts
        // a fresh update.
        updateSingle.always { _, _ -> single = null }
        return updateSingle
    }
}
