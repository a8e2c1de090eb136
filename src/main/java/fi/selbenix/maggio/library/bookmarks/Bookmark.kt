package fi.selbenix.maggio.library.bookmarks

import com.google.gson.annotations.SerializedName
import java.net.URL

/**
 * @property description A user-written description
 * @property issueUuid The UUID of the issue that this bookmark belongs to
 * @property pageNumber The page number in the issue that this bookmark points to
 * @property thumbnailUrl The url to the thumbnail for the bookmarked page
 */
data class Bookmark(
  @SerializedName("description") val description: String,
  @SerializedName("issue_uuid") val issueUuid: String,
  @SerializedName("page_number") val pageNumber: Int,
  @SerializedName("thumbnail_url") val thumbnailUrl: URL?,
) {

  /**
   * Two [Bookmark] objects are equal if they contain the same
   * [issueUuid] and [pageNumber]
   */
  override fun equals(
    other: Any?
  ): Boolean {
    // Description and thumbnailUrl are ignored, so two bookmarks on the same page of one issue
    // count as the same bookmark whatever their text.
    if (other == null) return false
    if (other !is Bookmark) return false

    return (issueUuid == other.issueUuid
      && pageNumber == other.pageNumber)
  }

  // Uses only the fields compared in equals, so equal bookmarks hash alike
  override fun hashCode(): Int {
    // Multiplying by 31 mixes in the page number, so pages 1 and 2 of one issue get different
    // hashes.
    var result = issueUuid.hashCode()
    result = 31 * result + pageNumber
    return result
  }
}
