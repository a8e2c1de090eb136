package fi.selbenix.maggio.library.ui

/**
 * A tab page listing issues that can bring the issue with the given id into view.
 */
interface IssueViewDisplayer {
    /**
     * uuid arrives as a string id, not a parsed UUID.
     */
    fun scrollToDisplayIssue(uuid: String)
}
