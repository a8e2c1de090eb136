package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * A class that coordinates downloads between the [EditionPresenter]
 * and UI.
 */
class EditionsDownloadCoordinator(
    private val editionPresenter: EditionPresenter,
    private val downloadedEditionsManager: DownloadedEditionsManager
) : DownloadProgressListener {

    private var openEditionAfterDownload = false

    /**
     * A map of active downloads and their download information. The key of the map is the edition
     * id, and the value of the map contains the edition and the current download status.
     * The edition is removed from the map when the download process is finished.
     */
    val activeDownloads = mutableMapOf<UUID, EditionDownloadInformation>()

    private val cancelables = mutableMapOf<UUID, Cancelable>()
    /**
     * With no replay, emissions made while no one is collecting are dropped; collectors read
     * activeDownloads for the current state.
     */
    private val _activeDownloadsFlow: MutableSharedFlow<Map<UUID, EditionDownloadInformation>> = MutableSharedFlow()
    val activeDownloadsFlow = _activeDownloadsFlow.asSharedFlow()

    // Open edition as soon as download is finished
    internal val _openEditionRequestFlow: MutableSharedFlow<Edition> = MutableSharedFlow()
    val openEditionRequestFlow = _openEditionRequestFlow.asSharedFlow()

    private val _errorFlow: MutableSharedFlow<EditionDownloadError> = MutableSharedFlow()
    val errorFlow = _errorFlow.asSharedFlow()

    @OptIn(ExperimentalStdlibApi::class)
    private suspend fun notifyActiveDownloads() {
        _activeDownloadsFlow.emit(
            when (activeDownloads.size) {
                0 -> emptyMap()
                1 -> activeDownloads.toMap()
                else -> buildMap(activeDownloads.size) {
                    putAll(activeDownloads)
                }
            }
        )
    }

    /**
     * Starts downloading edition. If there are no editions currently being downloaded, the edition
     * is requested to be opened after the download completes.
     * @param edition Edition whose download should be started.
     */
    fun download(edition: Edition) {
        // A null cancelable means the presenter did not start a download, so nothing is tracked or
        // emitted.
        val cancelable = editionPresenter.downloadEdition(edition, this) ?: return

        // Only a download started while nothing else is active opens when it finishes; starting
        // another one while one runs turns opening off for all of them.
        openEditionAfterDownload = activeDownloads.isEmpty()
        cancelables[edition.id] = cancelable

        activeDownloads[edition.id] = EditionDownloadInformation(
            edition = edition,
            progress = -1.0f,
            state = EditionDownloadState.DOWNLOADING
        ) {
            cancel(edition)
        }

        Scopes.main.launch { notifyActiveDownloads() }
    }

    override fun editionDidDownload(edition: Edition) {
        Scopes.main.launch {
            // The COMPLETED entry is emitted before removal so collectors see the final state
            // once; the map then emits again without the edition.
            activeDownloads[edition.id] = EditionDownloadInformation(
                edition = edition,
                progress = 1.0f,
                state = EditionDownloadState.COMPLETED
            ) { }
            notifyActiveDownloads()

            cancelables.remove(edition.id)
            activeDownloads.remove(edition.id)
            notifyActiveDownloads()

            // Open edition as soon as download is finished
            if (openEditionAfterDownload) Scopes.main.launch { _openEditionRequestFlow.emit(edition) }
        }
    }

    override fun editionDidFailDownload(edition: Edition, e: Exception?) {
        downloadFailed(edition, e)
    }

    override fun editionDidFailWithNoEntitlements(edition: Edition?) {
        // With no edition there is no id to look up, so nothing is removed or reported.
        if (edition == null) return
        downloadFailed(edition, e = null)
    }

    override fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        preparing: Boolean,
        downloadedBytes: Long,
        totalBytes: Long
    ) {
        // While preparing for presentation the cancel callback does nothing, so the UI cannot
        // cancel at that stage.
        val onCancelCallback = if (preparing) {
            {}
        } else {
            {
                cancel(edition)
            }
        }

        activeDownloads[edition.id] = EditionDownloadInformation(
            edition = edition,
            progress = progress,
            state = if (preparing) EditionDownloadState.PREPARING_FOR_PRESENTATION else EditionDownloadState.DOWNLOADING,
            // If currently preparing, no cancelation allowed
            cancelCallback = onCancelCallback
        )

        Log.debug("Updating download information from download: $progress")

        Scopes.main.launch { notifyActiveDownloads() }
    }

    override fun editionWillStartDownload(edition: Edition) {
        activeDownloads[edition.id] = EditionDownloadInformation(
            edition = edition,
            progress = 0.0f,
            state = EditionDownloadState.DOWNLOADING
            ) {
            cancel(edition)
            }
        Scopes.main.launch { notifyActiveDownloads() }
    }

    private fun cancel(edition: Edition) {
        Scopes.main.launch {
            // Runs on the main scope, so the cancelable and map are changed on the same scope as
            // the completion and failure handlers.
            cancelables[edition.id]?.cancel()
            cancelables.remove(edition.id)

            // CANCELLED is published once before removal, with a no-op callback so a second cancel
            // from that state does nothing.
            activeDownloads[edition.id] = EditionDownloadInformation(
                edition = edition,
                progress = 0.0f,
                state = EditionDownloadState.CANCELLED
            ) { }

            notifyActiveDownloads()

            activeDownloads.remove(edition.id)
            notifyActiveDownloads()

            // Partly downloaded files are deleted after the entry has left the active map.
            downloadedEditionsManager.deleteEdition(edition.id) { }
        }
    }

    /**
     * Removes edition from cancelable list and active downloads and shows edition download failed message
     */
    private fun downloadFailed(edition: Edition, e: Exception?) {
        Scopes.main.launch {
            // The error goes out before the FAILED state, so the error flow fires even if
            // collectors of the download map do not.
            _errorFlow.emit(EditionDownloadError(edition, e))

            activeDownloads[edition.id] = EditionDownloadInformation(
                edition = edition,
                progress = 1.0f,
                state = EditionDownloadState.FAILED
            ) { }
            notifyActiveDownloads()

            cancelables.remove(edition.id)
            activeDownloads.remove(edition.id)
            notifyActiveDownloads()
        }
    }

    /**
     * Only clears the flag; downloads keep running.
     */
    fun cancelOpenEditionAfterDownload() {
        openEditionAfterDownload = false
    }
}
