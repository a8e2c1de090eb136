package fi.selbenix.maggio.library.n3k

/**
 * Index is the leftmost column occupied, also for right floats.
 */
internal data class ColumnPick(val index: Int, val newRow: Boolean) {
    companion object {
        // Fallback pick: first column of a new row.
        val starting: ColumnPick by lazy {
            // Used when no free slot exists in the current row.
            ColumnPick(0, true)
        }
    }
}
