/*
 * Predicate that keeps only catalog issues whose isOnDisk flag is set.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.MaggioIssue

internal object DownloadedIssueFilter : Function1<MaggioIssue, Boolean> {
    override fun invoke(issue: MaggioIssue) = issue.isOnDisk
}
