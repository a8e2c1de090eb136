/*
 * Pairs a SizedItem with the row, starting column and span chosen for it, forwarding the item's
 * display fields.
 */
package fi.selbenix.maggio.library.n3k

data class ColumnPositionedItem(
    val item: SizedItem,
    val startsNewRow: Boolean,
    val column: Int,
    val columnSpan: Int,
    val row: Int
) {
    val displayItem: DisplayItem
        get() = item.displayItem

    val isFirstInGroup: Boolean
        get() = item.isFirstInGroup

    val isInsideCarousel: Boolean
        get() = item.isInsideCarousel
}
