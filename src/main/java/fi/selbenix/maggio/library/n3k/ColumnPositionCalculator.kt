/*
 * Assigns each styling display item a row, starting column and span on a grid whose width is
 * screenLayouter.numberOfColumns. position walks the items in order, skips anything that is not
 * DisplayItem.Styling, and tracks which columns of the current row are taken; starting a row
 * clears that set. Carousel items sit at column 0 with span 0, one row per group start. A floated
 * item that follows another floated item within a group is packed into free columns by pickColumn,
 * which falls back to column 0 of a new row.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.appconfig.n3k.FloatSide

class ColumnPositionCalculator(private val screenLayouter: ScreenLayouter) {

    /**
     * Throws IllegalArgumentException for a span of 0 or less. With 4 columns, column 0 taken and
     * span 2, LEFT returns column 1 and RIGHT returns column 2.
     */
    private fun pickColumn(columnsInUse: Set<Int>, side: FloatSide, columnSpan: Int): ColumnPick {
        require(columnSpan > 0)
        val numberOfColumns: Int = screenLayouter.numberOfColumns

        when (side) {
            FloatSide.LEFT -> {
                for (i in 0 until numberOfColumns) {
                    if (canFitLeft(columnSpan, numberOfColumns, columnsInUse, i)) {
                        return ColumnPick(i, false)
                    }
                }
                return ColumnPick.starting
            }

            FloatSide.RIGHT -> {
                for (i in (0 until numberOfColumns).reversed()) {
                    if (canFitRight(columnSpan, columnsInUse, i)) {
                        // Converts the rightmost column of the fit into the leftmost column of the
                        // span.
                        return ColumnPick(i - columnSpan + 1, false)
                    }
                }
                return ColumnPick.starting
            }
        }
    }

    fun position(items: List<SizedItem>): List<ColumnPositionedItem> {
        val numberOfColumns = screenLayouter.numberOfColumns
        val columnsInUse = mutableSetOf<Int>()
        // Starts at -1 so the first startNewRow makes it row 0.
        var row = -1
        val rowItems = mutableListOf<ColumnPositionedItem>()
        fun startNewRow() {
            columnsInUse.clear()
            row += 1
        }
        // Holds the float of the previous Styling item from any branch, carousel ones included.
        var lastSide: FloatSide? = null
        for (item in items) {
            val displayItem = item.displayItem
            if (displayItem !is DisplayItem.Styling) {
                continue
            }

            val columnSpan = displayItem.columnSpan
            val isFirstInGroup = item.isFirstInGroup
            val side = displayItem.float

            if (item.isInsideCarousel) {
                if (isFirstInGroup) {
                    startNewRow()
                }
                rowItems.add(ColumnPositionedItem(item, isFirstInGroup, 0, 0, row))
            } else if (lastSide != null && !isFirstInGroup && columnSpan > 0) {
                val floatSide = displayItem.float ?: FloatSide.LEFT
                val (column, startingNewRow) = pickColumn(columnsInUse, floatSide, columnSpan)
                if (startingNewRow) {
                    startNewRow()
                }
                markColumns(columnsInUse, column, columnSpan)

                rowItems.add(ColumnPositionedItem(item, startingNewRow, column, columnSpan, row))
            } else if (side != null && columnSpan > 0) {
                startNewRow()

                val pick = pickColumn(columnsInUse, side, columnSpan)
                markColumns(columnsInUse, pick.index, columnSpan)
                rowItems.add(ColumnPositionedItem(item, true, pick.index, columnSpan, row))
            } else {
                // With span 0 the result still records columnSpan 0 even though every column is
                // marked.
                startNewRow()
                rowItems.add(ColumnPositionedItem(item, true, 0, columnSpan, row))
                // 0 column span means it always spans all columns.
                markColumns(columnsInUse, 0, if (columnSpan > 0) columnSpan else numberOfColumns)
            }
            lastSide = displayItem.float
        }
        return rowItems
    }

    private fun markColumns(columnsInUse: MutableSet<Int>, column: Int, columnSpan: Int) {
        // Marks columns column through column + columnSpan - 1.
        columnsInUse.addAll(column until column + columnSpan)
    }

    private fun canFitLeft(
        columnSpan: Int,
        numberOfColumns: Int,
        columnsInUse: Set<Int>,
        startColumn: Int
    ): Boolean {
        // Fails on the first column that lies past the grid or is taken.
        for (j in startColumn until startColumn + columnSpan) {
            if (j >= numberOfColumns) {
                return false
            }

            if (columnsInUse.contains(j)) {
                return false
            }
        }
        return true
    }

    private fun canFitRight(
        columnSpan: Int,
        columnsInUse: Set<Int>,
        startColumn: Int
    ): Boolean {
        // Only the lower edge is checked because pickColumn passes start columns below
        // numberOfColumns.
        for (j in (startColumn - columnSpan + 1)..startColumn) {
            if (j < 0) {
                return false
            }

            if (columnsInUse.contains(j)) {
                return false
            }
        }
        return true
    }
}
