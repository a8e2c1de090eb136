/*
 * Refreshes several edition feeds and merges them into one issues.json. Each URL gets its own
 * SingleListProvider, and their update results are zipped together. When a feed reports a change,
 * or the combined etag differs from the stored one, the per-feed files are concatenated on the
 * background executor. The merge writes a temp file and renames it over the main file. The etag in
 * issuesEtagStore is shared with the per-feed providers and records which combination of feed
 * etags was last merged successfully.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor

internal class MultiListProvider(
    private val urlList: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    internal val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesJsonFileFactory: () -> File?,
    private val issuesOrgJsonFileFactory: (id: String) -> File?
) : EditionsProvider {
    /**
     * The returned subject emits true after a successful merge, false when nothing changed, or an
     * error from any feed or from the merge.
     */
    override fun update(): Single<Boolean> {
        val updateComplete = SingleSubject.create<Boolean>()
        val singleListProviders = urlList.map { url ->
            SingleListProvider(url, downloadQueue, issuesEtagStore, issuesHashStore, backgroundExecutor, issuesOrgJsonFileFactory)
        }
        val updateSinglesList = singleListProviders.map { singleListProvider ->
            singleListProvider.update()
        }
        // Zip fires only once every feed update has succeeded; a failure in any one of them
        // reaches the subject through the error handler below instead.
        val zippedSingles = Single.zip(
            updateSinglesList
        ) { res ->
            val trueBooleans = res.toList().filterIsInstance<Boolean>()
            val feedIds = urlList.map { EditionsListProviderKt.urlToId(it) }
            val etagList = feedIds.mapNotNull { feedId ->
                issuesEtagStore.etagForFeedId(feedId)
            }
            // Feeds with no stored etag are dropped, so etags "a" and "b" give "a_b", and a feed
            // gaining or losing an etag changes the combined value.
            val combinedEtag = etagList.joinToString("_")

            if (trueBooleans.contains(true) || issuesEtagStore.etag != combinedEtag || issuesEtagStore.etag.isNullOrEmpty()) {
                consolidateEditionsFeed().success {
                    issuesEtagStore.etag = combinedEtag
                    updateComplete.onSuccess(true)
                }.error {
                    // Clearing the etag makes the next update merge again, because a null or empty
                    // etag forces consolidation.
                    issuesEtagStore.etag = null
                    updateComplete.onError(it)
                }
            } else {
                updateComplete.onSuccess(false)
            }
        }
        zippedSingles.error { updateComplete.onError(it) }
        return updateComplete
    }


    private fun consolidateEditionsFeed(): Single<Unit> {
        val completion = SingleSubject.create<Unit>()
        backgroundExecutor.execute {
            try {
                val mainIssuesJsonFile = issuesJsonFileFactory() ?: run {
                    completion.onError(Exception("could not get issues.json file"))
                    return@execute
                }
                // The temp file is created next to issues.json, so a failed merge leaves the
                // existing file untouched and only a finished file is renamed over it.
                val consolidatedFile = File.createTempFile("temp-issues", null, mainIssuesJsonFile.parentFile)
                val feedConsolidator = FeedConsolidator(consolidatedFile.outputStream())
                feedConsolidator.open()
                urlList.map { url ->
                    EditionsListProviderKt.urlToId(url)
                }.forEach {
                    // Feeds whose file factory returns null are skipped; the merged order follows
                    // urlList.
                    val orgFile = issuesOrgJsonFileFactory(it)
                    if (orgFile != null) {
                        feedConsolidator.append(orgFile)
                    }
                }
                feedConsolidator.close()
                if (consolidatedFile.renameTo(mainIssuesJsonFile)) {
                    completion.onSuccess(Unit)
                } else {
                    completion.onError(Exception("Unable to save merged issues to json file"))
                }
            } catch (error: Exception) {
                completion.onError(error)
            }
        }
        return completion
    }

}
