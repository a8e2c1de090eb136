/*
 * Keeps the local issue catalog in step with the server and announces sync start and end through
 * the SyncBroadcaster. syncIssues checks two gates, then tries the editions list provider if one
 * can be made, and otherwise sends an issues request to the distribution service. That request's
 * callback moves its result to the background executor, where onSyncIssuesRequestCompleted saves
 * the body, reloads the catalog on the main thread and keeps the etag store matched to the
 * outcome. Pending requests are tracked in currentRequests so that cancelUpdates can stop them.
 */
package fi.selbenix.editions.internal.service

import android.content.Context
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.StorageOption
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.io.DistributionServiceHelper
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.provider.DistributionServiceProvider
import fi.selbenix.editions.internal.provider.EditionsListProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.util.Date
import java.util.HashSet
import java.util.concurrent.Executor

internal class LibrarySync(
    private val context: Context,
    private val distributionServiceProvider: DistributionServiceProvider,
    protected val backgroundExecutor: Executor,
    protected val issueCatalog: IssueCatalog,
    protected val syncBroadcaster: SyncBroadcaster,
    private val isMaggioEnabledProvider: () -> Boolean,
    private val canSyncIssuesProvider: () -> Boolean,
    protected val issuesEtagStore: IssuesEtagStore,
    private val storageLocationProvider: () -> StorageOption,
    protected val errorReporter: ((String?, Exception?) -> Unit)?,
    private val editionsListProviderFactory: () -> EditionsListProvider?,
    private val onIssuesUpdatedCallback: ((String?, Boolean) -> Unit)? = null
) {
    /**
     * Created lazily from editionsListProviderFactory. While the factory returns null, every
     * access tries it again.
     */
    private var editionsListProvider : EditionsListProvider? = null
    protected val mainExecutor : UiThreadExecutor = UiThreadExecutor
    /**
     * Holds the distribution service requests still in flight. Entries are added when a request is
     * sent and removed in its finish callback.
     */
    protected val currentRequests = HashSet<Cancelable>()

    companion object {
        private const val KEY_LAST_SYNC_TIMESTAMP : String = "LibrarySync.lastSyncTimestamp"
    }

    /**
     * Reading this property may call the factory and cache its result. It is true once a provider
     * exists, meaning updates go through the editions list rather than the distribution service.
     */
    val updatesIssuesInCatalog : Boolean
        get() {
            if (editionsListProvider == null) editionsListProvider = editionsListProviderFactory()

            return editionsListProvider != null
        }

    /**
     * Cancels every tracked request and empties the set. A request canceled this way still reaches
     * its callback, which ends the sync as unsuccessful.
     */
    fun cancelUpdates() {
        for (cancelable in currentRequests) {
            cancelable.cancel()
        }
        currentRequests.clear()
    }

    /**
     * Returns quietly when either provider gate is false, so no start or end broadcast is sent in
     * that case.
     */
    fun syncIssues() {
        if (!canSyncIssuesProvider()) {
            Log.warn("no appconfig present, not synchronizing issues")
            return
        }

        if (!isMaggioEnabledProvider()) {
            return
        }
        if (editionsListProvider == null) editionsListProvider = editionsListProviderFactory()
        // Start is broadcast before either path runs, and every path below ends with exactly one
        // end broadcast.
        mainExecutor.execute { syncBroadcaster.broadcastStartSync(SyncBroadcaster.SYNC_TYPE_ISSUES) }
        val editionsListProvider = editionsListProvider
        // Without an editions list provider, the issues are fetched from the distribution service
        if (editionsListProvider == null || (editionsListProvider.update().success {
                // it is the provider's boolean result. When it is false and the catalog already
                // holds issues, the sync succeeds without reloading; otherwise the catalog is
                // reloaded on the main thread and its result is broadcast.
                if (!it && !issueCatalog.allIssues().isEmpty()) broadcastOnSyncFinished(true)
                else mainExecutor.execute { issueCatalog.updateIssues { broadcastOnSyncFinished(it) } }
            }.error {
                Log.error("Error getting issues " + it)
                // On a provider error, the catalog is reloaded only if it is empty, yet the sync
                // is still reported as failed.
                if (issueCatalog.allIssues().isEmpty()) mainExecutor.execute { issueCatalog.updateIssues { broadcastOnSyncFinished(false) } }
                else broadcastOnSyncFinished(false)
            } == null)) {

            val distributionServiceCallback = object : DistributionServiceHelper.DistributionServiceCallback {
                override fun onRequestFinished(download: URLDownload, success: Boolean, exception: Exception?) {
                    currentRequests.remove(download)
                    // A canceled download skips parsing entirely and ends the sync with failure.
                    if (download.isCanceled) {
                        mainExecutor.execute { syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_ISSUES, false) }
                    } else {
                        backgroundExecutor.execute {
                            onSyncIssuesRequestCompleted(download, success, exception)
                        }
                    }
                }
            }

            val contentService = distributionServiceProvider.newContentService()
            val cancelable = contentService.performGetIssuesAnonymousRequest(distributionServiceCallback)
            currentRequests.add(cancelable)
        }
    }

    /**
     * Synchronized so that two completions running on the background executor cannot interleave
     * their etag and file updates.
     */
    @Synchronized
    private fun onSyncIssuesRequestCompleted(download: URLDownload, success: Boolean, exception: Exception?) {
        if (!success) {
            Log.warn("sync issues finished with error", exception)
            broadcastOnSyncFinished(false)
            return
        }
        val httpStatus = download.httpStatusCode
        val data = download.downloadedBytes
        // A 304 response normally has no body, so an empty body is only accepted with that status.
        // For example, status 200 with 0 bytes clears the stored etag and fails, while 304 with 0
        // bytes falls through to the not-modified branch.
        if (data.isEmpty() && httpStatus != 304) {
            errorReporter?.invoke("sync issues request finished with no data, but status was not 304 - status: " + httpStatus + ", we'll clear the etag", null)
            issuesEtagStore.etag = null
            broadcastOnSyncFinished(false)
            return
        }

        try {
            val etag = issuesEtagStore.etag
            val prefs = AndroidVersionUtils.legacyPreferences(context)
            Log.debug("status is: " + httpStatus)
            when (httpStatus) {
                200 -> {
                    // The body is written to the issues JSON file for the current storage option
                    // before updateIssues reloads the catalog, so the reload sees the new data.
                    val file = DataStorage.issuesJsonFile(context, storageLocationProvider())
                    if (file != null) {
                        if (Helpers.saveBytesToDisk(file, data)) {
                            mainExecutor.execute {
                                try {
                                    issueCatalog.updateIssues { updateSuccess ->
                                        onIssuesUpdatedCallback?.invoke(download.etag, updateSuccess)

                                        if (updateSuccess) {
                                            // The new etag is stored only after the catalog update
                                            // succeeds; a failed update clears it instead.
                                            issuesEtagStore.etag = download.etag
                                        } else {
                                            errorReporter?.invoke("updating issues failed, we'll clear the etag", null)
                                            issuesEtagStore.etag = null
                                        }

                                        broadcastOnSyncFinished(updateSuccess)
                                    }
                                } catch (ex: Exception) {
                                    errorReporter?.invoke("unexpected error while parsing issues", ex)
                                    issuesEtagStore.etag = null
                                    broadcastOnSyncFinished(false)
                                }
                            }
                        } else {
                            broadcastOnSyncFinished(false)
                        }
                    } else {
                        errorReporter?.invoke("unexpected error saving issues metadata file", null)
                        broadcastOnSyncFinished(false)
                    }
                }
                304 -> {
                    Log.debug("not modified, etag: " + etag)
                    // Not modified: the existing catalog stays as it is and the sync counts as
                    // successful.
                    broadcastOnSyncFinished(true)
                }
                else -> {
                    errorReporter?.invoke("unexpected code from issues: " + httpStatus, null)
                    broadcastOnSyncFinished(false)
                }
            }

            // The timestamp is written right after the 200 branch schedules the catalog update, so
            // it is recorded before that update's result is known.
            if (httpStatus == 200 || httpStatus == 304) {
                val date = Date()
                prefs.edit().putLong(KEY_LAST_SYNC_TIMESTAMP, date.time).apply()
            }
        } catch (ex: Exception) {
            val errorMessage = "unexpected error while loading issues, http status: " + download.httpStatusCode + ", expected content length: " + download.expectedTotalContentLength + ", downloaded content length: " + download.receivedResponseLength
            errorReporter?.invoke(errorMessage, ex)

            broadcastOnSyncFinished(false)
        }
    }

    /**
     * All end broadcasts go through the main executor, whichever thread calls this.
     */
    private fun broadcastOnSyncFinished(success : Boolean) {
        mainExecutor.execute { syncBroadcaster.broadcastEndSync(SyncBroadcaster.SYNC_TYPE_ISSUES, success) }
    }
}
