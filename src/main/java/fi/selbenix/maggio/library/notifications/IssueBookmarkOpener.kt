/*
 * Opens a catalog issue at a bookmarked page by chaining an app config sync, an issue lookup and a
 * download. openIssue(guid, page) stores the bookmark and, through AppStateExecutor, registers a
 * local receiver for the sync-end broadcast before asking the config updater to sync. When an
 * issues sync ends, a SingleIssueLoader for the bookmarked guid reports to onIssuesLoaded, which
 * shows the first entry through displayIssue and starts its download. The download callbacks end
 * the chain: a ready issue goes to the openIssue lambda, and every outcome passes through
 * cleanAndClose.
 */
package fi.selbenix.maggio.library.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinatorKt
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.IssueDownloader.DownloadCallbacks
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.maggio.library.AppStateExecutor
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.entitlements.NoDownloadEntitlementsProcessor
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.IssueLoader.IssueLoaderListener
import fi.selbenix.maggio.library.loader.SingleIssueLoader

import java.util.UUID

class IssueBookmarkOpener(
    private val context: Context,
    private val openIssue: (CatalogEntry, pageNumber: Int) -> Unit,
    private val displayIssue: (CatalogEntry) -> Unit,
) : IssueLoaderListener, DownloadCallbacks, IIssueBookmarkOpener {

    private val appStateExecutor = AppStateExecutor()
    private var issueLoader: SingleIssueLoader? = null
    /**
     * Set by the public openIssue; its guid picks the issue to load and its page is where the
     * issue opens.
     */
    private var issueBookmark: IssueBookmark? = null
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null
    /**
     * The entry being downloaded, kept so onIssueReady can open it and the no-entitlements path
     * can report it.
     */
    private var issue: CatalogEntry? = null
    private val noDownloadEntitlementsProcessor = NoDownloadEntitlementsProcessor()

    // Downloading callbacks

    override fun onDownloadProcessFinished(uuid: UUID, success: Boolean, throwable: Throwable?) {
        if (!success) {
            Log.error(throwable)
        }
        // Every outcome ends the chain, so a failed download is only logged before cleanup.
        cleanAndClose()
    }

    override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
        noDownloadEntitlementsProcessor.processIssueWithNoAccessToDownload(issue)
        cleanAndClose()
    }

    // End: Downloading callbacks

    // Open issues & issue loading

    override fun onIssuesLoaded(loader: IssueLoader, issues: List<CatalogEntry>) {
        if (issues.isEmpty()) {
            cleanAndClose()
            return
        }

        // Only the first entry is used; any others are ignored.
        val issue = issues[0]

        displayIssue(issue)

        // Without delivery options the issue cannot be downloaded, so the chain ends with no issue
        // opened.
        val deliveryOptions = IssueDownloadCoordinatorKt.downloadValuesFromUUID(issue.uuid)
        if (deliveryOptions != null) {
            IssueDownloader.INSTANCE.download(issue.uuid, deliveryOptions, this)
            this.issue = issue
            closeIssueLoader() // close issue loading after we start downloading
        } else {
            cleanAndClose()
        }
    }

    override fun onIssueReady(issueId: UUID, intent: Intent?) {
        // Opens at the bookmarked page, falling back to page 1 when no bookmark is stored; with no
        // recorded issue nothing opens, but cleanup still runs.
        issue?.let { issue ->
            openIssue(issue, issueBookmark?.pageNumber ?: 1)
        }
        cleanAndClose()
    }

    // End: Open issues

    // Soft close and hard close

    private fun cleanAndClose() {
        closeIssueLoader()
        // Unregistering stops later sync-end broadcasts from creating new loaders.
        syncBroadcastReceiver?.let {
            syncLocalBroadcastManager?.unregisterReceiver(it)
        }
    }

    private fun closeIssueLoader() {
        // Detaching the listener stops further loader results from reaching onIssuesLoaded.
        issueLoader?.setListener(null)
    }

    // End: Soft close and hard close

    // Synchronization

    private fun configureSyncListener() {
        val broadcastFilter: IntentFilter = IntentFilter().apply {
            addAction("fi.selbenix.maggio.library.intent.action.SYNC_END")
        }

        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val syncType = intent.getIntExtra("fi.selbenix.maggio.library.intent.extra.SYNC_TYPE", 0)
                if (syncType == SyncBroadcaster.SYNC_TYPE_ISSUES) {
                    // Each issues sync end creates a loader for the bookmarked guid and starts its
                    // load; the result arrives in onIssuesLoaded.
                    issueLoader = SingleIssueLoader(issueBookmark?.guid.toString()).apply {
                        setListener(this@IssueBookmarkOpener)
                        refresh()
                    }
                }
            }
        }

        LocalBroadcastManager.getInstance(context).also {
            it.registerReceiver(broadcastReceiver, broadcastFilter)
            syncBroadcastReceiver = broadcastReceiver
            syncLocalBroadcastManager = it
        }
    }

    private fun startSync() {
        // The receiver is registered before the sync request so it is already in place when the
        // sync ends.
        configureSyncListener()
        Provider.getAppConfigUpdater().get {
            it.syncAppConfig()
        }
    }

    // End: Synchronization

    // Public interface

    override fun openIssue(guid: String, pageNumber: Int) {
        issueBookmark = IssueBookmark(UUID.fromString(guid), pageNumber)
        appStateExecutor.execute {
            startSync()
        }
    }

    // End: Public interface
}
