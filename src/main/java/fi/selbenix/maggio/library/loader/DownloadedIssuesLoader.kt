package fi.selbenix.maggio.library.loader

import fi.selbenix.editions.internal.catalog.IssueCatalog
import fi.selbenix.editions.internal.catalog.IssueCatalogHolder

/**
 * Loads the catalog issues that are downloaded, in catalog order. Changes to the downloads are
 * reported as issue information updates, so those refresh the list too.
 */
class DownloadedIssuesLoader : IssueLoader {
    /**
     * Read once at construction; if no catalog exists then, this loader always reports an empty
     * list.
     */
    private val issueCatalog = IssueCatalogHolder.getIssueCatalog()
    private var listener: IssueLoader.IssueLoaderListener? = null

    private val issueCatalogListener = object : IssueCatalog.Listener {
        override fun onIssuesInformationUpdated() {
            refresh()
        }
        override fun onCatalogUpdated() {
            refresh()
        }
    }

    override fun refresh() {
        // allIssues carries the on-disk state the filter reads.
        val issues = issueCatalog?.allIssues()?.filter(DownloadedIssueFilter) ?: listOf()
        // With no listener set, the list is built and then dropped.
        listener?.onIssuesLoaded(this, issues)
    }

    /**
     * Only the catalog listener is removed; an explicit refresh still reports while paused.
     */
    override fun pause() {
        issueCatalog?.removeListener(issueCatalogListener)
    }

    /**
     * Each resume adds the same listener object, so pause can remove it again.
     */
    override fun resume() {
        issueCatalog?.addListener(issueCatalogListener)
    }

    override fun setListener(listener: IssueLoader.IssueLoaderListener?) {
        this.listener = listener
    }
}
