/*
 * Serves the edition product list from the database list provider: products() launches a coroutine
 * on the main scope, which fetches the list and passes it to the callback.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.EditionProductsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

public class EditionProductsProviderImpl(
    internal val editionsDatabaseListProvider: EditionsDatabaseListProvider,
) : EditionProductsProvider {
    override fun products(callback: EditionProductsProvider.Completion) {
        Scopes.main.launch {
            // The callback runs after products() has returned, never inside it.
            callback.invoke(editionsDatabaseListProvider.products())
        }
    }
}
