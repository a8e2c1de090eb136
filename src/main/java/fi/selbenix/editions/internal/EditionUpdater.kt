/*
 * Refreshes on-disk editions and then the database list in one main-scope coroutine, calling back
 * when both finish.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.launch

public class EditionUpdater(
    private val editionsDatabaseListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
) {

    public fun updateEditions(callback: () -> Unit) {
        Scopes.main.launch {
            // The steps run in order, so the database update starts only after the disk refresh
            // returns.
            onDiskEditionsProvider.refresh()
            editionsDatabaseListProvider.update()
            callback()
        }
    }
}
