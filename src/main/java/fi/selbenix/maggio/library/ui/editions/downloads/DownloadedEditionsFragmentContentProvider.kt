/*
 * Publishes the list of downloaded editions as a shared flow. load resolves each downloaded
 * edition's id through the callback-based provider on the fs context, then emits the list. The
 * init block reruns load, in the injected scope, when a download completes or an edition is
 * deleted.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.editions.EditionsStandalone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal class DownloadedEditionsFragmentContentProvider(
    private val editionsStandalone: EditionsStandalone,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
) {
    /**
     * With zero replay, a list emitted while nobody collects is lost.
     */
    private val contentMutableFlow = MutableSharedFlow<List<Edition>>()
    val contentFlow = contentMutableFlow.asSharedFlow()

    init {
        downloadCoordinator.activeDownloadsFlow
            .onEach {
                // Reloads on any emission holding a completed entry, so a finished download still
                // in the map keeps causing reloads.
                val hasAnyDownloadedEditions = it.any { entry -> entry.value.state == EditionDownloadState.COMPLETED }
                if (hasAnyDownloadedEditions) {
                    load()
                }
            }
            .launchIn(scope)

        editionsDeleter.deletedEditionFlow
            .onEach {
                load()
            }
            .launchIn(scope)
    }

    /**
     * Resuming twice would throw, and a callback that never fires leaves load suspended.
     */
    private suspend fun loadEdition(id: UUID): Edition? = suspendCoroutine { continuation ->
        editionsStandalone.editions.editionProvider.edition(id) { edition ->
            continuation.resume(edition)
        }
    }

    suspend fun load() {
        withContext(CoroutineContexts.fs) {
            val ids = ArrayList<Edition>()
            // Editions resolve one at a time in provider order, and null results are skipped.
            editionsStandalone.editions.downloadedEditionsProvider.downloadedEditions().forEach { downloadedEdition ->
                loadEdition(downloadedEdition.id)?.let {
                    ids.add(it)
                }
            }

            contentMutableFlow.emit(ids)
        }
    }
}
