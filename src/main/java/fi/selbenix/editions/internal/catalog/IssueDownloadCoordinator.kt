/*
 * Runs issue downloads one at a time through IssueDownloader and holds later requests in a FIFO
 * queue. downloadIssue can return an existing uncanceled Download for the same issue. Otherwise it
 * starts the new one at once when nothing is active or queued, or appends it to the queue.
 * Starting a download registers its ProgressChangeHandler with the local broadcast manager and
 * records the download as active. cleanDownload undoes both and then calls continueDownloads,
 * which is what advances the queue. The failure callbacks, cancel and the progress handler's
 * lambda each call cleanDownload, so a queued download begins only after the previous one is
 * removed.
 */
package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

internal class IssueDownloadCoordinator(context: Context) {

        private val issueDownloader = IssueDownloader.INSTANCE
        /**
         * Active downloads keyed by issue UUID. startDownload is only reached while this map is
         * empty, so it holds at most one entry.
         */
        private val downloadingIssues = mutableMapOf<UUID, Download>()
        private val broadcastManager = LocalBroadcastManager.getInstance(context)
        /**
         * Pending downloads in arrival order; continueDownloads starts the head next.
         */
        private val queue = mutableListOf<Download>()

        /**
         * Drops the download for uuid from whichever collection holds it, unregistering its
         * progress receiver, then tries to start the next queued one. An unknown uuid changes
         * nothing, except that continueDownloads still runs.
         */
        internal fun cleanDownload(uuid: UUID) {
            val issueDownload = downloadingIssues[uuid]
            if (issueDownload != null) {
                broadcastManager.unregisterReceiver(issueDownload.progressChangeHandler)
                downloadingIssues.remove(uuid)
            }
            val queuedIssueDownload = queue.find { it.uuid == uuid }
            if (queuedIssueDownload != null) {
                broadcastManager.unregisterReceiver(queuedIssueDownload.progressChangeHandler)
                queue.remove(queuedIssueDownload)
            }

            continueDownloads()
        }

        private fun continueDownloads() {
            if (!downloadingIssues.isEmpty()) {
                // A download is already in progress, the queue will continue processing after that finishes.
                return
            }

            val nextDownload = queue.firstOrNull()
            if (nextDownload != null) {
                // Dequeued before startDownload moves it into downloadingIssues, so the entry
                // lives in only one collection at a time.
                queue.remove(nextDownload)
                startDownload(nextDownload)
            }
        }

        private fun startDownload(download: Download) {
            // Registered only when the download actually starts, not when it is queued.
            broadcastManager.registerReceiver(download.progressChangeHandler, ProgressChangeHandler.progressFilter)
            downloadingIssues[download.uuid] = download
            issueDownloader.download(download.uuid, download.downloadValues, download.downloadCallbacks)
        }

        fun downloadIssue(
            issueID: UUID,
            downloadValues: ContentValues,
            listener: DownloadProgressListener,
        ): Cancelable {

            // A request for an issue that is already active or queued reuses that Download as the
            // returned handle, and the new listener and downloadValues are ignored. A canceled
            // entry is not reused, so a fresh Download is created.
            val download = downloadingIssues[issueID] ?: queue.find { it.uuid == issueID }
            if (download != null && !download.isCanceled) {
                return download
            }

            val progressChangeHandler = ProgressChangeHandler(issueID, listener) {
                cleanDownload(issueID)
            }

            val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
                // Set when the downloader reports the issue ready, so the later finish callback
                // does not treat the run as a failure.
                private var onIssueReadyReceived = false

                override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                    Log.debug { "uuid: $uuid" }
                    listener.editionDidFailDownloadWithNoEntitlements(uuid)
                    cleanDownload(uuid)
                }

                override fun onIssueReady(uuid: UUID, intent: Intent?) {
                    Log.debug { "uuid: $uuid" }
                    onIssueReadyReceived = true
                }

                private fun downloadProcessFinishedMessage(uuid: UUID, cancelled: Boolean, error: Throwable?): String =
                    "uuid: $uuid, cancelled: $cancelled, error: $error"

                override fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?) {
                    Log.debug { downloadProcessFinishedMessage(uuid, cancelled, error) }

                    // Only report a failure when the issue never became ready and the download wasn't cancelled
                    if (!onIssueReadyReceived && !cancelled) {
                        // The receiver which can receive part of, but not all, callbacks, might have already notified about an error
                        if (!progressChangeHandler.notifiedError) {
                            // Marks the shared handler so the same failure is not reported a
                            // second time from either side.
                            progressChangeHandler.notifiedError = true
                            listener.editionDidFailDownload(
                                uuid,
                                Exception(error ?: Exception("Download completed with an unknown error")),
                            )
                        }
                        // A run that finishes without onIssueReady and without cancellation is
                        // removed here. Other finishes leave removal to the other paths that call
                        // cleanDownload.
                        cleanDownload(uuid)
                    }
                }
            }

            val newDownload = Download(
                issueID,
                downloadValues,
                downloadCallbacks,
                progressChangeHandler,
            ) {
                // Stops the downloader run, then removes the entry from the active map or the
                // queue, which also lets the next queued download start.
                issueDownloader.cancelDownload(issueID, false)
                cleanDownload(issueID)
            }

            // True when anything is active or waiting. Example: with one active download and an
            // empty queue, a second request is queued rather than started in parallel.
            val mustEnqueue = !(downloadingIssues.isEmpty() && queue.isEmpty())

            if (mustEnqueue) {
                queue.add(newDownload)
            } else {
                startDownload(newDownload)
            }

            // Covers an idle coordinator with a non-empty queue. The new download was appended,
            // and the oldest queued entry, not necessarily the new one, is started here.
            if (downloadingIssues.isEmpty()) {
                continueDownloads()
            }

            return newDownload
        }

        /**
         * Handle returned to callers. cancel marks it canceled and runs the cleanup lambda
         * supplied by downloadIssue.
         */
        class Download(
            val uuid: UUID,
            val downloadValues: ContentValues,
            val downloadCallbacks: IssueDownloader.DownloadCallbacks,
            val progressChangeHandler: ProgressChangeHandler,
            private val cancelFunction: () -> Unit,
        ) : Cancelable {
            private var canceled = false

            override fun cancel() {
                canceled = true
                cancelFunction()
            }

            override fun isCanceled(): Boolean {
                return canceled
            }
        }

        /**
         * Receives outcome notifications. The coordinator calls the two failure methods itself and
         * passes the listener on to ProgressChangeHandler.
         */
        interface DownloadProgressListener {
            fun editionWillStartDownload(editionUUID: UUID)
            fun editionDidDownload(editionUUID: UUID)
            fun editionDidFailDownload(editionUUID: UUID, error: Exception?)
            fun editionDidFailDownloadWithNoEntitlements(editionUUID: UUID)
            fun editionDownloadProgress(
                editionUUID: UUID,
                progress: Float,
                downloaded: Long,
                total: Long,
                finished: Boolean,
            )
        }
    }
