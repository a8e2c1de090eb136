/*
 * Combines issue access information and JWT supply with entitlement refresh, sign-in and sign-out
 * hooks and analytics data, in one interface that an entitlements source implements.
 */
package fi.selbenix.maggio.library.entitlements

import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider

interface EntitlementsProvider : IssueAccessInformationProvider, JwtProvider {
    fun refreshEntitlements(): Boolean

    fun refreshEntitlementsIgnoringExpiry(): Boolean

    /**
     * Refreshes now whatever the expiry; returns the token held afterwards.
     */
    suspend fun forceRefreshEntitlements(): String?

    fun userSignIn()

    fun userSignOut()

    fun getAnalyticsData(): Map<*, *>?
}
