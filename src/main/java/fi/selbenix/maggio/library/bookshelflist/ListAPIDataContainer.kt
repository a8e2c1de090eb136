/*
 * Pairs parsed list data with the raw response text it came from.
 */
package fi.selbenix.maggio.library.bookshelflist

internal data class ListAPIDataContainer(
    val listAPIData: ListAPIData,
    val rawData: String,
)
