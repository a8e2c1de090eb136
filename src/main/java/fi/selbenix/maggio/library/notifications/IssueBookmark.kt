/*
 * Identifies a bookmarked page by issue UUID and page number.
 */
package fi.selbenix.maggio.library.notifications

import java.util.UUID

data class IssueBookmark(
		val guid: UUID,
		val pageNumber: Int,
)
