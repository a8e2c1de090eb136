/*
 * Turns download broadcasts about a single issue into calls on the progress listener. It is
 * registered with progressFilter, and onReceive drops any broadcast whose UUID extra differs from
 * issueId before dispatching on the action. The expected byte total is kept from the first
 * progress broadcast that reports one, and is cleared on start, completion, failure, ready and
 * pause. Failure, ready and pause also run the downloadEnded callback.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import fi.selbenix.common.Log

import java.util.UUID

internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val downloadEnded: () -> Unit,
) : BroadcastReceiver() {

    /**
     * Set after the first failure is reported, so later failure broadcasts still end the download
     * but do not call the listener again.
     */
    var notifiedError = false
    /**
     * Zero means no total is known yet.
     */
    private var expectedTotalBytes: Long = 0

    companion object {
        @JvmStatic
        val progressFilter: IntentFilter
            get() {
                val filter = IntentFilter("fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE")
                filter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED")
                filter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_READY")
                filter.addAction("fi.selbenix.maggio.library.intent.action.PAUSE")
                filter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING")
                filter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED")
                return filter
            }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        val uuid = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))
        // Any broadcast with a listed action reaches this receiver, so those for other issues are
        // dropped here.
        if (issueId != uuid) return

        Log.verbose { "issue id: $uuid, action: $action" }
        when (action) {
            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED" -> {
                onDownloadEnded()
                val errorMessage = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.MESSAGE")
                // A missing or empty message leaves the error null.
                val error = if (!errorMessage.isNullOrEmpty()) Exception(errorMessage) else null
                if (!notifiedError) {
                    listener.editionDidFailDownload(uuid, error)
                    notifiedError = true
                }
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                val progress = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0)
                val downloadedBytes =
                    intent.getFloatExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES", 0f)
                val expectedBytes =
                    intent.getFloatExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES", 0f)
                // Only the first positive total is kept until a reset, so a first value of 2.0E6
                // gives 2000000 and a later 3.0E6 still reports 2000000.
                if (expectedTotalBytes == 0L && expectedBytes > 0) expectedTotalBytes =
                    expectedBytes.toLong()
                // Progress arrives as a percentage and is scaled to a fraction, so 45 becomes
                // 0.45.
                listener.editionDownloadProgress(
                    uuid,
                    progress / 100f,
                    downloadedBytes.toLong(),
                    expectedTotalBytes,
                    false
                )
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                expectedTotalBytes = 0
                listener.editionWillStartDownload(uuid)
            }

            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> {
                // Reports the full fraction with the cached total as both downloaded and expected
                // bytes, which gives 0 and 0 if no total was seen.
                listener.editionDownloadProgress(
                    uuid, 1.0f, expectedTotalBytes, expectedTotalBytes, true
                )
                expectedTotalBytes = 0
            }

            "fi.selbenix.maggio.library.intent.action.ISSUE_READY", "fi.selbenix.maggio.library.intent.action.PAUSE" -> {
                onDownloadEnded()
                // PAUSE ends the download without reporting it as downloaded.
                if (action == "fi.selbenix.maggio.library.intent.action.ISSUE_READY") listener.editionDidDownload(uuid)
            }
        }
    }

    private fun onDownloadEnded() {
        downloadEnded()
        expectedTotalBytes = 0
    }

}
