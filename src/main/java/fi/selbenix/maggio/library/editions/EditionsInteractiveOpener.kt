/*
 * Opens an edition by UUID: looks it up in the standalone edition provider, syncs app config and
 * feed once on a miss, waits for the library controller to show it, then hands it to the tap
 * handler.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.rx.valueResult
import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.Provider
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

public class EditionsInteractiveOpener {

    private suspend fun getEditionForUuidUpdatingIfNeeded(uuid: UUID, standalone: EditionsStandalone): Edition? {
        // Returns early on a local hit, so the sync only runs when the UUID is unknown.
        getEditionForUuid(uuid, standalone.editions.editionProvider)?.let { return it }
        // Not found locally: sync the app config and feed, then look it up again
        Provider.appConfigUpdater.single.valueResult().getOrNull()?.suspendedSyncAppConfig()
        standalone.suspendUpdateFeed()
        return getEditionForUuid(uuid, standalone.editions.editionProvider)
    }

    private suspend fun showEdition(edition: Edition) {
        val libraryController = Provider.libraryControllerProvider.single.valueResult().getOrNull() ?: return
        // Suspends until showProduct calls its callback; if the callback never fires, the caller
        // stays suspended.
        suspendCoroutine { continuation ->
            libraryController.showProduct(edition.productTag, edition.id) { continuation.resume(Unit) }
        }
    }

    public suspend fun openEditionById(uuid: UUID,
                                requestCode: Int? = null) {
        // A missing provider or unresolved edition ends the call silently, without tap handling.
        val editionsStandalone = Provider.editionsStandalone.single.valueResult().getOrNull()?.value ?: return
        val editionTapHandler = editionsStandalone.editionTapHandler
        val edition = getEditionForUuidUpdatingIfNeeded(uuid, editionsStandalone) ?: return
        showEdition(edition)
        // Runs after showEdition returns, even when no library controller was available to show
        // the edition.
        editionTapHandler.handleTap(edition, requestCode)
    }

}
