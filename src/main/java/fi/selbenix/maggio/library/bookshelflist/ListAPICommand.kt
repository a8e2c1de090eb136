/*
 * Commands sent to the list API state. Each carries an item id, a set of items, a cached string or
 * an operation UUID, or is a singleton for starting an update or reading the cache.
 */
package fi.selbenix.maggio.library.bookshelflist

import java.util.UUID

internal sealed class ListAPICommand {
    data class SaveAdded(val itemId: String) : ListAPICommand()
    object StartUpdate : ListAPICommand()
    /**
     * As a Set, items that are equal under ListAPIItem's equals collapse into one.
     */
    data class UpdateWithItems(val items: Set<ListAPIItem>) : ListAPICommand()
    data class Cache(val data: String) : ListAPICommand()
    object ReadCache : ListAPICommand()
    data class Add(val itemId: String) : ListAPICommand()
    data class Delete(val itemId: String) : ListAPICommand()
    data class RemoveDelete(val itemId: String) : ListAPICommand()
    data class RemoveOperation(val operationId: UUID) : ListAPICommand()
}
