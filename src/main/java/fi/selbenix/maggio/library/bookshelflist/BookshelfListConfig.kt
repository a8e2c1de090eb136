/*
 * Holds settings that Gson fills from the JSON keys base_url and list_ids, where list_ids maps
 * string keys to string values.
 */
package fi.selbenix.maggio.library.bookshelflist

import com.google.gson.annotations.SerializedName

data class BookshelfListConfig(
    @SerializedName("base_url")
    val baseUrl: String,
    @SerializedName("list_ids")
    val listIds: Map<String, String>

)
