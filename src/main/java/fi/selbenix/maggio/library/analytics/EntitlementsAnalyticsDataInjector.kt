/*
 * Mirrors the latest entitlements into LibraryAnalytics external attributes: the product
 * identifier list, the same list as one string, and the address city. Each attribute is set when
 * its value is present and removed when the entitlements or that value are null, so an update with
 * missing data also clears values from earlier updates.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.maggio.library.entitlements.AnalyticsEntitlements
import fi.selbenix.maggio.library.entitlements.EntitlementsWorkerEntitlementsProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * This class stores the subscription analytics data, received from the worker to the analytics service provider's data store.
 *
 * [EntitlementsWorkerEntitlementsProvider.EntitlementsAnalyticsDataListener]
 */
class EntitlementsAnalyticsDataInjector :
    EntitlementsWorkerEntitlementsProvider.EntitlementsAnalyticsDataListener {
    override fun analyticsDataUpdated(entitlements: AnalyticsEntitlements?) {
        entitlements?.publisherExternalUserProductIdentifiers
            ?.let { LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserProductIdentifiers" to it)) }
            ?: LibraryAnalytics.removeExternalAttribute("PublisherExternalUserProductIdentifiers")

        // joinToString uses its default separator, so identifiers a and b become the single string
        // "a, b".
        entitlements?.publisherExternalUserProductIdentifiers
            ?.joinToString()
            ?.let { LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserProductIdentifiersString" to it)) }
            ?: LibraryAnalytics.removeExternalAttribute("PublisherExternalUserProductIdentifiersString")

        entitlements?.publisherExternalUserAddress
            ?.get("city")
            ?.let { LibraryAnalytics.addExternalAttributes(mapOf("PublisherExternalUserAddressCity" to it)) }
            ?: LibraryAnalytics.removeExternalAttribute("PublisherExternalUserAddressCity")
    }
}
