/*
 * Wraps the callback-based EditionProvider lookup as a suspend call, which resolves to null
 * without a lookup when the uuid or the provider is null.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

internal suspend fun getEditionForUuid(
    uuid: UUID?,
    provider: EditionProvider?
): Edition? = suspendCoroutine { continuation ->
    uuid?.let {
        provider?.edition(it) { edition ->
            continuation.resume(edition)
        } ?: continuation.resume(null)
    } ?: continuation.resume(null)
}
