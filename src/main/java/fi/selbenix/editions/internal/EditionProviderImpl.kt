/*
 * Looks up editions through the database list provider. A single edition is fetched in a coroutine
 * on the main scope and delivered by callback, while an edition list is returned at once as a
 * Paginator.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionProvider
import fi.selbenix.editions.Paginator
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch
import java.util.Date
import java.util.UUID

public class EditionProviderImpl(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
) : EditionProvider {
    override fun edition(
        id: UUID,
        callback: (Edition?) -> Unit
    ) {
        Scopes.main.launch {
            // The callback receives null when the provider returns no edition for the id.
            callback.invoke(editionsDatabaseListProvider.edition(id))
        }
    }

    override fun editions(
        filters: List<String>?,
        fromDate: Date?,
        toDate: Date?,
        pageSize: Int?
    ) : Paginator {
        // Filters, dates and page size pass through unchanged, nulls included; paging is left to
        // the returned Paginator.
        return editionsDatabaseListProvider.editions(filters, fromDate, toDate, pageSize)
    }
}
