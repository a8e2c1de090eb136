/*
 * Holds a row number and an item number within a news list.
 */
package fi.selbenix.maggio.library.news

data class NewsListIndex(
    val row: Int,
    val item: Int,
)
