/*
 * Grants access to catalog entries through a blanket flag, per-product entitlements keyed by
 * product tag, or explicit guids; only the companion factories can build instances.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

class IssueAccessEntitlements private constructor(
    val accessToEverything : Boolean = false,
    private val guids: List<String> = emptyList(),
    private val products: Map<String, IssueProductAccessEntitlement> = emptyMap()) {

    fun hasAccessToAllOfProduct(productTag: String): Boolean {
        return accessToEverything || products[productTag]?.hasAccessToAllIssues ?: false
    }

    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean {
        // An entry passes through the blanket flag, through a product whose ranges cover its
        // publish date, or through its guid.
        return accessToEverything ||
                (products[catalogEntry.productTag]?.rangesCoverDate(catalogEntry.publishDate) ?: false) ||
                guids.contains(catalogEntry.guid)
    }

    companion object {
        /**
         * Null inputs become empty; if two entitlements share a product tag, associate keeps the
         * later one.
         */
        fun access(guids: List<String>?, entitlements: List<IssueProductAccessEntitlement>?) =
            IssueAccessEntitlements(
                guids = guids ?: emptyList(),
                products = entitlements?.associate { it.productTag to it } ?: emptyMap())
        fun accessToEverything() = IssueAccessEntitlements(accessToEverything = true)
    }
}
