/*
 * Connects Edition objects to two flows: downloading an edition's content through a coordinator
 * with progress reports, and asking the shared IssueDownloader for an Intent that opens an edition
 * already downloaded. Both flows build the same ContentValues from the Edition. Each flow keeps a
 * map keyed by edition id (downloadOperations, issueDownloaderListeners), so a repeated request
 * for the same id returns the running operation or an error instead of starting a second one.
 * Callbacks remove their map entry when they finish, which frees the id for a later request. The
 * page-index overloads save a last-page value to preferences and then delegate to the plain open
 * methods.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.core.content.edit
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.OpenError
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * spreadSelectionFrameColor is a var read inside the open callbacks when the Intent arrives, so a
 * change made while an open is pending still reaches that Intent.
 */
internal class EditionPresenterImpl(
    context: Context,
    val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    var spreadSelectionFrameColor: Int = 0x3B79BF
) : EditionPresenter {
    /**
     * Only storeCurrentPage writes here, under one "lastPageIndex.<id>" key per edition.
     */
    private val prefs = AndroidVersionUtils.legacyPreferences(context)

    private val editionDownloadCoordinator = IssueDownloadCoordinator(context)

    /**
     * An entry exists from the start of an open request until one of its callbacks removes it.
     * While it exists, both open methods reject the same id with EDITION_ALREADY_BEING_OPENED.
     */
    internal val issueDownloaderListeners = mutableMapOf<UUID, IssueDownloader.DownloadCallbacks>()

    /**
     * Holds the cancelable of each running download by edition id. It is removed on success, on
     * failure or on a missing entitlement, and a canceled entry is replaced by the next request.
     */
    internal val downloadOperations = mutableMapOf<UUID, Cancelable>()

    override fun downloadEdition(edition: Edition, downloadProgressListener: DownloadProgressListener): Cancelable? {
        val editionGuid = edition.id
        val onDiskEdition = onDiskEditionsProvider.onDiskEditions[editionGuid]
        val existingCancelable = downloadOperations[editionGuid]

        // A running, uncanceled operation is returned as is. The new listener is not attached to
        // it, so this caller gets no callbacks from it.
        if (existingCancelable != null && !existingCancelable.isCanceled()) {
            return existingCancelable
        }

        // Only an explicit true counts as downloaded. A missing on-disk entry (null) or false goes
        // on to a fresh download.
        if (onDiskEdition?.isReadyToBePreparedForPresentation == true) {
            downloadProgressListener.editionDidFailDownload(edition, Exception("Edition $editionGuid is already downloaded"))
            return null
        }
        val providedValues = downloadValuesFromEdition(edition)
        // The anonymous listener converts each coordinator callback, which carries only an id,
        // into a call with the Edition captured here.
        val cancelable = editionDownloadCoordinator.downloadIssue(editionGuid, providedValues, object: IssueDownloadCoordinator.DownloadProgressListener {
            override fun editionWillStartDownload(editionId: UUID) {
                Log.debug { "edition id: $editionId" }
                downloadProgressListener.editionWillStartDownload(edition)
            }

            override fun editionDownloadProgress(editionId: UUID, progress: Float, downloadedBytes: Long, expectedTotalBytes: Long, isBeingPrepared: Boolean) {
                Log.verbose { "edition id: $editionId, progress: $progress, downloaded bytes: $downloadedBytes, expected total bytes: $expectedTotalBytes, is being prepared for presentation: $isBeingPrepared" }
                downloadProgressListener.editionDownloadProgress(edition, progress, isBeingPrepared, downloadedBytes, expectedTotalBytes)
            }

            override fun editionDidDownload(editionId: UUID) {
                Log.debug { "edition id: $editionId" }
                // The entry is cleared before the refresh, so a new request for this id is not
                // blocked while the refresh runs.
                downloadOperations.remove(editionId)
                // Success is reported only after the on-disk list has been refreshed, so a
                // listener that reads onDiskEditions at that point finds the edition.
                onDiskEditionsProvider.refresh {
                    downloadProgressListener.editionDidDownload(edition)
                }
            }

            override fun editionDidFailDownload(editionId: UUID, exception: Exception?) {
                Log.debug { "edition id: $editionId, exception: $exception" }
                downloadOperations.remove(editionId)
                downloadProgressListener.editionDidFailDownload(edition, exception)
            }

            override fun editionDidFailDownloadWithNoEntitlements(editionId: UUID) {
                Log.debug { "edition id: $editionId" }
                downloadOperations.remove(editionId)
                downloadProgressListener.editionDidFailWithNoEntitlements(edition)
            }
        })

        // A null result means the coordinator did not start. The caller is told through the
        // listener, and no entry is stored.
        if (cancelable == null) {
            downloadProgressListener.editionDidFailDownload(edition, Exception("Unable to start $editionGuid download"))
            return null
        }
        downloadOperations[editionGuid] = cancelable
        return cancelable
    }

    override fun getOpenEditionIntent(edition: Edition, onIntentReady: (Intent?, OpenError?) -> Unit) {
        val editionGuid = edition.id
        // The id must appear in the downloaded list. Otherwise the call fails at once and the
        // listener map is left untouched.
        if(!downloadedEditionsProvider.downloadedEditions().map { it.id }.contains(editionGuid)){
            onIntentReady(null, OpenError.EDITION_NOT_DOWNLOADED)
            return
        }

        if (issueDownloaderListeners[editionGuid] != null) {
            onIntentReady(null, OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }

        // The flag records whether onIssueReady has already answered. Without it, the finishing
        // callback would report a second, contradictory result after a successful open.
        var intentAlreadyReceived = false
        val listener = object : IssueDownloader.DownloadCallbacks {
            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                intentAlreadyReceived = true
                if (intent == null) {
                    Log.error("Unable to open issue.")
                    onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                } else {
                    // The extras are added only to a non-null Intent. With a null Intent, the
                    // caller gets EDITION_OPENING_ERROR instead.
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    onIntentReady(intent, null)
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }
                onIntentReady(null, OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, wasCanceled: Boolean, throwable: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $wasCanceled, error: $throwable" }
                // Traced cases: ready then finished gives one answer from onIssueReady; finished,
                // not canceled, with no Intent gives EDITION_OPENING_ERROR; finished and canceled
                // with no Intent calls onIntentReady not at all.
                if (!intentAlreadyReceived) {
                    if (!wasCanceled) {
                        onIntentReady(null, OpenError.EDITION_OPENING_ERROR)
                        Log.error("Error opening edition: $throwable")
                    }
                }

                issueDownloaderListeners.remove(uuid)
            }
        }

        // The entry is stored before the download call, so it is already present if the downloader
        // calls back during that call.
        issueDownloaderListeners[editionGuid] = listener
        val providedValues = downloadValuesFromEdition(edition)
        IssueDownloader.INSTANCE.download(editionGuid, providedValues, listener)
    }

    /**
     * Same checks and callback logic as getOpenEditionIntent, except that this method starts the
     * activity itself and reports only an OpenError, or null on success.
     */
    override fun openEdition(edition: Edition, context: Context, onFinishedOpening: (OpenError?) -> Unit) {
        val editionGuid = edition.id
        if(!downloadedEditionsProvider.downloadedEditions().map { it.id }.contains(editionGuid)){
            onFinishedOpening(OpenError.EDITION_NOT_DOWNLOADED)
            return
        }
        if (issueDownloaderListeners[editionGuid] != null) {
            onFinishedOpening(OpenError.EDITION_ALREADY_BEING_OPENED)
            return
        }
        var intentAlreadyReceived = false
        val listener = object : IssueDownloader.DownloadCallbacks {
            override fun onIssueReady(uuid: UUID, intent: Intent?) {
                Log.debug { "uuid: $uuid" }
                intentAlreadyReceived = true
                if (intent == null) {
                    Log.error("Unable to open issue.")
                    onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                } else {
                    intent.putExtra("ProductTag", edition.productTag)
                    intent.putExtra("MaggioSpreadSelectionColor", spreadSelectionFrameColor)
                    // Starting an activity from a Context that is not an Activity requires
                    // FLAG_ACTIVITY_NEW_TASK on Android.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    onFinishedOpening(null)
                }
                issueDownloaderListeners.remove(uuid)
            }

            override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                Log.debug { "uuid: $uuid" }
                onFinishedOpening(OpenError.EDITION_USER_NO_ACCESS)
                issueDownloaderListeners.remove(uuid)
            }

            override fun onDownloadProcessFinished(uuid: UUID, wasCanceled: Boolean, throwable: Throwable?) {
                Log.debug { "uuid: $uuid, cancelled: $wasCanceled, error: $throwable" }
                if (!intentAlreadyReceived) {
                    if (!wasCanceled) {
                        onFinishedOpening(OpenError.EDITION_OPENING_ERROR)
                        Log.error("Error opening edition: $throwable")
                    }
                }

                issueDownloaderListeners.remove(uuid)
            }
        }

        issueDownloaderListeners[editionGuid] = listener
        val providedValues = downloadValuesFromEdition(edition)
        IssueDownloader.INSTANCE.download(editionGuid, providedValues, listener)
    }

    /**
     * Both the coordinator and IssueDownloader receive this same set of keys. The id is stored as
     * its string form under "guid".
     */
    private fun downloadValuesFromEdition(edition: Edition): ContentValues {
        val values = ContentValues()
        values.put("is_available_free", edition.isFree)
        values.put("product_tag", edition.productTag)
        values.put("organization_tag", edition.organizationTag)
        values.put("product_name", edition.productName)
        values.put("package_version", edition.packageVersion)
        values.put("metadata_version", edition.metadataVersion)
        values.put("name", edition.title)
        values.put("guid", edition.id.toString())
        return values
    }

    /**
     * Suspends until the listener-based download reports an outcome. Success resumes normally. An
     * edition already on disk, a download that cannot start, a failure, or a missing entitlement
     * each resume with an exception.
     */
    suspend fun downloadEdition(edition: Edition) {
        suspendCoroutine { cont ->
            downloadEdition(edition, object: DownloadProgressListener {
                override fun editionWillStartDownload(edition: Edition) {
                    // no-op
                }

                override fun editionDownloadProgress(edition: Edition, progress: Float, isBeingPrepared: Boolean, downloadedBytes: Long, expectedTotalBytes: Long) {
                    // no-op
                }

                override fun editionDidDownload(edition: Edition) {
                    cont.resume(Unit)
                }

                override fun editionDidFailDownload(edition: Edition, throwable: Exception?) {
                    // A null exception from the download is replaced with a generic one, so the
                    // coroutine always resumes with a throwable.
                    cont.resumeWithException(throwable ?: Exception("Unknown error"))
                }

                override fun editionDidFailWithNoEntitlements(edition: Edition?) {
                    cont.resumeWithException(Exception("Fail with no entitlements"))
                }
            })
        }
    }

    /**
     * The value saved is one less than the value given. For example, pageIndex 3 stores 2 and
     * pageIndex 1 stores 0. Zero or negative values store nothing, so any earlier saved page for
     * the edition stays.
     */
    private fun storeCurrentPage(editionId: UUID, pageIndex: Int) {
        if (pageIndex > 0) {
            prefs.edit {
                putInt("lastPageIndex.$editionId", pageIndex - 1)
            }
        }
    }

    /**
     * The page is saved before the downloaded-edition check, so it is stored even when opening
     * then fails.
     */
    override fun getOpenEditionIntent(edition: Edition, pageIndex: Int, onIntentReady: (Intent?, OpenError?) -> Unit) {
        storeCurrentPage(edition.id, pageIndex)
        getOpenEditionIntent(edition, onIntentReady)
    }

    /**
     * As in the Intent variant, the page is stored first, and the result of the open does not
     * affect it.
     */
    override fun openEdition(edition: Edition, context: Context, pageIndex: Int, onFinishedOpening: (OpenError?) -> Unit) {
        storeCurrentPage(edition.id, pageIndex)
        openEdition(edition, context, onFinishedOpening)
    }
}
