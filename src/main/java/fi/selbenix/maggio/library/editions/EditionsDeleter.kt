/*
 * Deletes a downloaded edition through the manager's callback API and announces each finished
 * deletion on a shared flow. deleteEdition suspends until the manager's callback fires, and the
 * edition is emitted only after that.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.Edition

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionsDeleter(
    private val downloadedEditionsManager: DownloadedEditionsManager,
) {

    /**
     * Has no replay or buffer, so a deletion emitted while nothing is collecting is lost.
     */
    private val deletedEditionMutableFlow = MutableSharedFlow<Edition>()
    val deletedEditionFlow: SharedFlow<Edition> = deletedEditionMutableFlow.asSharedFlow()

    suspend fun deleteEdition(edition: Edition) {
        suspendCoroutine { continuation ->
            downloadedEditionsManager.deleteEdition(edition.id) {
                continuation.resume(Unit)

                // notify deletion only after completed
                Scopes.main.launch {
                    deletedEditionMutableFlow.emit(edition)
                }
            }
        }
    }
}
