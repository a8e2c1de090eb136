/*
 * Forwards download and issue-state broadcasts to the list row for the matching issue and, for
 * some of them, to an optional listener. The receiver is registered with progressFilter, whose six
 * actions are the ones onReceive handles. Each intent is routed by the issue UUID in its extras to
 * the IssueViewHolder the provider returns. The intent's action then picks which row method runs
 * and which SimpleListener callback fires.
 */
package fi.selbenix.maggio.library.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import fi.selbenix.maggio.library.ui.IssueViewHolder
import fi.selbenix.maggio.library.ui.view.IssueViewHolderProvider

import java.util.UUID

class ProgressChangeHandler(private val viewHolderProvider: IssueViewHolderProvider) : BroadcastReceiver() {
    var simpleListener: SimpleListener? = null

    companion object {
        /**
         * Each read builds a new IntentFilter holding all six actions that onReceive switches on.
         */
        @JvmStatic
        val progressFilter: IntentFilter
            get() {
                val intentFilter = IntentFilter("fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE")
                intentFilter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED")
                intentFilter.addAction("fi.selbenix.maggio.library.intent.action.ISSUE_READY")
                intentFilter.addAction("fi.selbenix.maggio.library.intent.action.PAUSE")
                intentFilter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING")
                intentFilter.addAction("fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED")
                return intentFilter
            }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // The UUID extra must hold a valid UUID string, otherwise fromString throws before any row
        // is touched.
        val issueId = UUID.fromString(intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.UUID"))
        // If no row is currently bound for this issue, the broadcast is dropped and the listener
        // is not told either.
        val viewHolder: IssueViewHolder = viewHolderProvider.getIssueViewHolder(issueId) ?: return

        when (action) {
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE" -> {
                // A missing progress extra falls back to 0.
                val progress = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.PROGRESS", 0)
                val prog_str = intent.getStringExtra("fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING")
                viewHolder.updateDownloadingProgress(progress, prog_str)
                simpleListener?.onDownloadProgress(issueId)
            }
            "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED",
            "fi.selbenix.maggio.library.intent.action.ISSUE_READY",
            "fi.selbenix.maggio.library.intent.action.PAUSE" -> {
                // Failure, ready and pause all end the same way, by putting the row into its done
                // state.
                viewHolder.done()
                simpleListener?.onDownloadDone(issueId)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING" -> {
                viewHolder.start()
                simpleListener?.onDownloadStart(issueId)
            }
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED" -> viewHolder.waiting()
        }
    }

    interface SimpleListener {
        fun onDownloadStart(id: UUID)

        fun onDownloadProgress(id: UUID)

        fun onDownloadDone(id: UUID)
    }
}
