/*
 * Gson model of a response whose data field maps list ids to lists of items.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

internal data class ListAPIData(
    @SerializedName("data")
    val data: Map<String, List<ListAPIItem>>
) {
    /**
     * Returns an empty list when the id has no entry.
     */
    fun mapToItem(listId: String) = this.data[listId] ?: emptyList()
}
