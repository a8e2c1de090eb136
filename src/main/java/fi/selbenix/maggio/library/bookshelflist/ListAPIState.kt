/*
 * Holds stored items and pending operations, deriving the visible set by replaying operations over
 * a copy of items.
 */
package fi.selbenix.maggio.library.bookshelflist

/**
 * Operations replay in list order, so Add x then Delete x leaves x out; GetAll changes nothing.
 */
internal data class ListAPIState(
    var items: MutableSet<ListAPIItem> = mutableSetOf(),
    val operations: MutableList<IdentifiableOperation> = mutableListOf()
) {

    // Stored items with the pending add and delete operations applied on top
    val computedItems: Set<ListAPIItem>
        get() = items.toMutableSet().also { computed ->
            operations.forEach { op ->
                when (val operation = op.operation) {
                    is Operation.Add -> computed.add(ListAPIItem(id = operation.item))
                    is Operation.Delete -> computed.remove(ListAPIItem(id = operation.item))
                    is Operation.GetAll -> Unit
                }
            }
        }
}
