/*
 * Finds the catalog issue with the given guid and reports it to the listener as a one-element
 * list. If the catalog is missing or nothing matches, it reports an empty list. resume subscribes
 * to catalog updates so each one reruns refresh, and pause unsubscribes.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.catalog.MaggioIssue

class SingleIssueLoader(private val guid: String) : IssueLoader {
    private val issueCatalog = IssueCatalogHolder.getIssueCatalog()
    private var listener: IssueLoader.IssueLoaderListener? = null

    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onIssuesInformationUpdated() { }
        override fun onCatalogUpdated() {
            refresh()
        }
    }

    override fun refresh() {
        val issueCatalog = issueCatalog
        // If several issues share the guid, only the first match is kept.
        val issue = issueCatalog?.filteredIssues {
            it.guid == guid
        }?.firstOrNull()

        val listener = listener
        if (issue == null) {
            listener?.onIssuesLoaded(this, listOf())
        } else {
            listener?.onIssuesLoaded(this, listOf(issue))
        }
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }
}
