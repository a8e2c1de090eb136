/*
 * Forwards entitlement analytics data unchanged to LibraryAnalytics as external attributes.
 */
package fi.selbenix.maggio.library

import fi.selbenix.maggio.library.event.LibraryAnalytics

internal object DistFreeEntitlementsAnalytics : (Map<String, Any?>) -> Unit {
    override fun invoke(analyticsData: Map<String, Any?>) = LibraryAnalytics.addExternalAttributes(analyticsData)
}
