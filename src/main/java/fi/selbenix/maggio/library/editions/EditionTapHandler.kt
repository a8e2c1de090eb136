/*
 * Routes a tap on an edition: it opens the edition if it is already downloaded, cancels its
 * download if one is active, and otherwise starts one. At construction it subscribes on the main
 * scope to the coordinator's open-edition requests and opens each requested edition. Opening
 * directly first cancels any pending open-after-download request.
 */
package fi.selbenix.maggio.library.editions

import android.content.Context

import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

class EditionTapHandler(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val editionsPresenter: EditionPresenter,
    private val downloadCoordinator: EditionsDownloadCoordinator,
) {

    init {
        downloadCoordinator.openEditionRequestFlow.onEach {
            editionsPresenter.openEdition(it, context) {}
        }.launchIn(Scopes.main)
    }

    fun handleTap(edition: Edition, pageLoadTimeout: Int? = null) {
        val downloadedEdition = downloadedEditionsProvider.downloadedEditions()
            .find { it.id == edition.id }
        if (downloadedEdition != null) {
            downloadCoordinator.cancelOpenEditionAfterDownload()
            // A null timeout uses the presenter overload without a timeout argument.
            if (pageLoadTimeout != null) {
                editionsPresenter.openEdition(edition, context, pageLoadTimeout) {}
            } else {
                editionsPresenter.openEdition(edition, context) {}
            }
        } else {
            // Active downloads are keyed by edition id, so tapping an edition that is downloading
            // cancels the download rather than starting a duplicate.
            val downloadInProgress = downloadCoordinator.activeDownloads[edition.id]
            if (downloadInProgress != null) {
                downloadInProgress.cancelCallback()
            } else {
                downloadCoordinator.download(edition)
            }
        }
    }
}
