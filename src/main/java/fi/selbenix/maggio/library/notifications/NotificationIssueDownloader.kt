/*
 * Downloads an issue in the background when a push carries its guid and the user has visible push
 * notifications enabled. If the app state is not yet OK, the handler waits as an app state
 * listener and starts once it becomes OK. Starting registers a local receiver for the sync-end
 * broadcast and asks the config updater to sync; an issues sync end creates a SingleIssueLoader,
 * whose result in onIssuesLoaded starts the download of the first entry. Download callbacks end
 * the chain through cleanAndClose, which stops the loader and unregisters the receiver. Nothing is
 * opened or shown here.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import fi.selbenix.common.Log
import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.notifications.PushNotificationDataHandlerDataKeyProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinatorKt
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.editions.internal.service.IssueDownloader.DownloadCallbacks
import fi.selbenix.editions.internal.service.SyncBroadcaster
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.AppState
import fi.selbenix.maggio.library.MaggioStandalone
import fi.selbenix.maggio.library.MaggioStandalone.AppStateListener
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.entitlements.NoDownloadEntitlementsProcessor
import fi.selbenix.maggio.library.loader.IssueLoader
import fi.selbenix.maggio.library.loader.IssueLoader.IssueLoaderListener
import fi.selbenix.maggio.library.loader.SingleIssueLoader

import java.util.UUID

class NotificationIssueDownloader(
    val context: Context,
) : PushNotificationDataHandler,
    IssueLoaderListener,
    DownloadCallbacks,
    AppStateListener {

    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * May be null, in which case notifications count as disabled and every push is ignored.
     */
    private val userProfile: UserProfile? = UserProfile.newInstance(context)
    private val maggioStandalone: MaggioStandalone = MaggioStandalone

    private var issueLoader: SingleIssueLoader? = null
    /**
     * Assigned in handleNotification before startSync, so the receiver can read it when the sync
     * ends; reading it before any accepted push would throw.
     */
    private lateinit var issueGuid: String
    private var syncBroadcastReceiver: BroadcastReceiver? = null
    private var syncLocalBroadcastManager: LocalBroadcastManager? = null
    /**
     * Held so the no-entitlements path can pass the entry on for processing.
     */
    private var issue: CatalogEntry? = null

    private val noDownloadEntitlementsProcessor = NoDownloadEntitlementsProcessor()

    companion object : PushNotificationDataHandlerDataKeyProvider {
        override fun getDataKeys(): List<String> = listOf(
            "issue_guid",
        )
    }

    override fun handleNotification(
        data: MutableMap<String, String>,
        offset: Int,
        notificationIcon: Int,
        activityClass: Class<out Activity?>,
        priority: Int,
    ) {
        val issueGuid = data["issue_guid"]
        val isNotificationEnabled = userProfile?.areUserVisiblePushNotificationsEnabled() ?: false
        // Pushes without a guid, or while notifications are disabled, are dropped with no further
        // work.
        if (issueGuid != null && isNotificationEnabled) {
            this.issueGuid = issueGuid
            if (maggioStandalone.state == AppState.OK) {
                startSync()
            } else {
                // The sync is deferred until onAppStateChanged sees OK.
                maggioStandalone.addAppStateListener(this)
            }
        }
    }

    override fun onAppStateChanged(appState: AppState, message: String?) {
        if (appState == AppState.OK) {
            // Removing the listener first means a later OK state does not start a second sync.
            maggioStandalone.removeAppStateListener(this)
            startSync()
        }
    }

    // Downloading callbacks

    override fun onDownloadProcessFinished(uuid: UUID, success: Boolean, throwable: Throwable?) {
        // Failure is only logged; every outcome ends the chain.
        if (!success) {
            Log.error(throwable)
        }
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

        val issue = issues[0]
        // With no delivery options there is nothing to download, so the chain ends here.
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
        // The downloaded issue is not opened; the ready signal only ends the chain.
        cleanAndClose()
    }

    // End: Open issues

    // Soft close and hard close

    private fun cleanAndClose() {
        closeIssueLoader()
        // Unregistering stops later sync-end broadcasts from creating new loaders.
        syncBroadcastReceiver?.let { receiver ->
            syncLocalBroadcastManager?.unregisterReceiver(receiver)
        }
    }

    private fun closeIssueLoader() {
        // Detaches the listener so results no longer arrive, and pauses the loader.
        issueLoader?.let {
            it.setListener(null)
            it.pause()
        }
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
                    // Each SYNC_END broadcast of this type creates a new loader, replacing the
                    // reference to the previous one.
                    issueLoader = SingleIssueLoader(issueGuid).apply {
                        setListener(this@NotificationIssueDownloader)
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
        // Registering before the sync request puts the receiver in place before the sync can end.
        configureSyncListener()
        Provider.getAppConfigUpdater().get {
            it.syncAppConfig()
        }
    }

    // End: Synchronization
}
