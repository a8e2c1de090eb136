/*
 * Value pairing an issue id with a page number, compared by value.
 */
package fi.selbenix.maggio.library.ui

data class IssuePosition(val issueId: String, val page: Int)
