/*
 * Decides whether the user may read full news articles. Access is granted by a free-access flag in
 * the config, access to any listed entitlement product, access to everything, or access to any
 * latest issue whose product tag is one of the all-access tags. That issue list is filled by the
 * `LatestIssuesLoader` listener after `refresh`. Until a result arrives, or when no tags are
 * given, it stays null and that check fails.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.maggio.library.loader.LatestIssuesLoader
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig

class NewsAccess(
    private val allAccessEntitlementProductTags: Array<String>?,
    private val entitlementsProvider: IssueAccessInformationProvider? = null,
    private val accessConfig: NewsFeedAccessConfig,
) {

    val accessEntitlements: List<String> = accessConfig.accessEntitlements
    private val latestIssuesLoader: LatestIssuesLoader
    private var allAccessEntitlementIssues: MutableList<CatalogEntry>? = null

    init {
        latestIssuesLoader = LatestIssuesLoader(null, null)
        latestIssuesLoader.setListener { _, issues ->
            allAccessEntitlementProductTags?.let { tags ->
                val filteredIssues = issues.filter { tags.contains(it.productTag) }.toMutableList()
                allAccessEntitlementIssues = filteredIssues
            }
        }
    }

    val userHasAccessToFullArticles: Boolean
        get() {
            val hasAccessToAnyEntitlement = accessEntitlements.any { entitlement ->
                entitlementsProvider?.accessToProduct(entitlement) == IssueAccess.HAS_ACCESS
            }

            // With a null provider, every check against the provider compares null with HAS_ACCESS
            // and is false, so only `freeFullArticleAccess` can grant access.
            return accessConfig.freeFullArticleAccess ||
                    hasAccessToAnyEntitlement ||
                    entitlementsProvider?.accessToEverything() == IssueAccess.HAS_ACCESS ||
                    allAccessEntitlementIssues?.firstOrNull { entitlementsProvider?.accessToIssue(it) == IssueAccess.HAS_ACCESS } != null
        }


    fun refresh() {
        latestIssuesLoader.refresh()
    }
}
