package fi.selbenix.editions.internal.catalog

import java.util.UUID

/**
 * Looks up a catalog issue by its id; null when the catalog has no such issue.
 */
interface MaggioIssueByIdProvider {
    /**
     * Null is an ordinary answer, and callers must handle a missing issue.
     */
    fun issue(issueId: UUID): MaggioIssue?
}
