/*
 * Caches the issue list from AllIssuesLoader, indexed by uuid and by product tag, and overlays
 * on-disk state from OnDiskEditionsProvider on every read. A reload via updateIssues swaps in the
 * new list only on success. It then refreshes the on-disk provider, reports success to the
 * completion and fires onCatalogUpdated, in that order. Partial updates from the on-disk provider
 * fire onIssuesInformationUpdated instead, leaving the cached issues untouched. updateIssues
 * asserts that it runs on the main thread.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.Assertions
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.rxjava.disposables.CompositeDisposable
import java.util.UUID

/**
 * Keeps a collection of [MaggioIssue] objects.
 */
class IssueCatalog(
    private val allIssuesLoader: AllIssuesLoader,
    val onDiskEditionsProvider: OnDiskEditionsProvider
) : MaggioIssueByIdProvider {

    interface Listener {
        fun onCatalogUpdated()
        fun onIssuesInformationUpdated()
    }

    private val listeners = mutableSetOf<Listener>()
    /**
     * Stays null until the first successful load, and every reader treats null as an empty
     * catalog.
     */
    private var loadedIssues: List<MaggioIssue>? = null

    private val issues = mutableMapOf<UUID, MaggioIssue>()
    /**
     * Rebuilt on each successful load; each array keeps the uuids in the loader's order.
     */
    private val issuesByProduct = mutableMapOf<String, Array<UUID>>()
    private val disposeBag = CompositeDisposable()

    /**
     * Writes the on-disk fields into the issue object itself and returns that same object, so the
     * cached issues change on every read and always show the current on-disk state.
     */
    private fun decorateIssueWithOnDiskData(issue: MaggioIssue): MaggioIssue {
        val onDiskEdition = onDiskEditionsProvider.onDiskEditions[issue.uuid]
        if (onDiskEdition == null) {
            issue.isOnDisk = false
            issue.isReadyToBePreparedForPresentation = false
            issue.downloadDate = null
            return issue
        }
        issue.isOnDisk = true
        issue.isReadyToBePreparedForPresentation =
            onDiskEdition.isReadyToBePreparedForPresentation
        issue.downloadDate = onDiskEdition.downloadDate
        return issue
    }

    init {
        onDiskEditionsProvider.partialUpdateObservable
            .subscribeBy(
                onNext = { notifyListenersIssuesInformationUpdated() }
            )
            .disposeIn(disposeBag)
    }

    internal fun notifyListenersCatalogUpdated() {
        // Loops over a copy, so a listener can add or remove listeners inside its callback without
        // breaking the loop.
        listeners.toSet().forEach { listener ->
            listener.onCatalogUpdated()
        }
    }

    private fun notifyListenersIssuesInformationUpdated() {
        listeners.toSet().forEach { listener ->
            listener.onIssuesInformationUpdated()
        }
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * @returns all issue uuids stored in catalog.
     */
    fun allIssueUuids(): Array<UUID> {
        return allIssues().map { it.uuid }.toTypedArray()
    }

    /**
     * @returns all issues stored in catalog.
     */
    fun allIssues(): List<MaggioIssue> {
        return loadedIssues?.map { decorateIssueWithOnDiskData(it) }
            ?: listOf()
    }

    fun allProductTags(): List<String> {
        // Duplicates collapse through the set in order of first appearance, for example tags a, b,
        // a become a, b.
        return (loadedIssues ?: emptyList())
            .map { it.productTag }
            .toSet()
            .toList()
    }

    /**
     *  Filters the locally stored, in memory, issue
     *  cache and returns array of filtered issues.
     */
    fun filteredIssues(predicate: (MaggioIssue) -> Boolean): Array<MaggioIssue> {
        return loadedIssues
            ?.map { decorateIssueWithOnDiskData(it) }
            ?.filter(predicate)
            ?.toTypedArray()
            ?: arrayOf()
    }

    /**
     * @return [MaggioIssue] by an uuid
     */
    override fun issue(issueId: UUID): MaggioIssue? {
        // Only finds issues from the last successful load; unknown ids give null.
        return issues[issueId]?.let(::decorateIssueWithOnDiskData)
    }

    /** @return uuids of issues with given product tag. */
    fun issuesForProduct(productTag: String): Array<UUID> {
        return issuesByProduct[productTag] ?: arrayOf()
    }

    fun latestIssueForProductTag(productTag: String): MaggioIssue? {
        // Picks the newest publishDate; the sort is stable, so on a tie the earlier loaded issue
        // wins. Only that one issue is decorated.
        return loadedIssues
            ?.filter { it.productTag == productTag }
            ?.sortedByDescending { it.publishDate }
            ?.firstOrNull()
            ?.let { decorateIssueWithOnDiskData(it) }
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /** Reloads the catalogue. */
    fun updateIssues() {
        updateIssues(null)
    }

    /** Reloads the catalogue. */
    fun updateIssues(completion: ((Boolean) -> Unit)?) {
        Assertions.assertMainThread()
        // On error the previous caches stay as they were, but the on-disk refresh and the
        // completion still run, with false.
        allIssuesLoader.loadIssues { fetchedIssues, error ->
            if (error == null) {
                loadedIssues = fetchedIssues
                issues.clear()
                issuesByProduct.clear()
                loadedIssues?.forEach { issue ->
                    issues[issue.uuid] = issue
                }
                // Must come after the assignment above, since allProductTags reads loadedIssues;
                // each tag rescans the whole list.
                allProductTags().forEach { productTag ->
                    issuesByProduct[productTag] = loadedIssues
                        ?.filter { it.productTag == productTag }
                        ?.map { it.uuid }
                        ?.toTypedArray() ?: arrayOf()
                }
            }
            // Completion and listeners wait for this refresh, so readers they trigger see fresh
            // on-disk data.
            onDiskEditionsProvider.refresh {
                // Notify outward that catalog has been updated.
                completion?.invoke(error == null)
                notifyListenersCatalogUpdated()
            }
        }
    }
}
