/*
 * Holds an optional bookmarks url that Gson maps from the JSON key "url".
 */
package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName

data class BookmarksConfiguration(
  @SerializedName("url") val url: String?
)
