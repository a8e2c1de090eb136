/*
 * Collects catalog issues whose product tag is in products, optionally narrowed to one
 * organization tag, and hands them to the listener as a list. resume registers a catalog listener
 * so every catalog update reruns refresh, and pause removes it. With no catalog available, refresh
 * reports an empty list.
 */
package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder
import fi.selbenix.editions.internal.catalog.MaggioIssue

class MultiProductLoader(
    private val products: Array<String>,

    private val organizationTag: String? = null,
) : IssueLoader {
    private val issueCatalog = IssueCatalogHolder.getIssueCatalog()
    private var listener: IssueLoader.IssueLoaderListener? = null

    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onIssuesInformationUpdated() { }
        override fun onCatalogUpdated() {
            refresh()
        }
    }

    override fun refresh() {
        var issues = issueCatalog?.filteredIssues {
            products.contains(it.productTag)
        } ?: arrayOf()

        val organizationTag = organizationTag
        if (organizationTag != null) {
            issues = issues.filter { it.organizationTag == organizationTag }.toTypedArray()
        }

        // A single product keeps the order the catalog returned.
        if (products.size > 1) {
            // Newest first; issues with the same publish date follow the order of products
            issues.sortWith { a, b ->
                if (a.publishDate == b.publishDate) {
                    // With products [A, B] and two issues sharing a date, the A issue comes first
                    // because index 0 sorts before index 1.
                    products.indexOf(a.productTag).compareTo(products.indexOf(b.productTag))
                } else {
                    b.publishDate.compareTo(a.publishDate)
                }
            }
        }

        // Results are dropped until setListener has been called.
        listener?.onIssuesLoaded(this, issues.toList())
    }

    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener) {
        this.listener = listener
    }
}
