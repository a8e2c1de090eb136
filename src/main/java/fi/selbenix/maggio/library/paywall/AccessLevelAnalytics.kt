/*
 * Keeps the user token, access level and all-access source attributes in LibraryAnalytics up to
 * date. The constructor writes them once. It then rewrites them after each successful entitlements
 * update and each JWT emission. Every pass runs updateAccessLevelAnalytics, which reads
 * accessLevel() from the paywall. For full access it also maps the entitlements provider's
 * identifier to a source value.
 */
package fi.selbenix.maggio.library.paywall

import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.entitlements.EntitlementsSource
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.news.analytics.NewsEventAccessLevel
import fi.selbenix.maggio.library.news.analytics.NewsEventAllAccessEntitlementSource

class AccessLevelAnalytics(
    private val entitlementsProvider: IssueAccessInformationProvider,
    private val paywall: NewsPaywall?,

    jwtProvider: JwtProvider?
) {
    /**
     * Declared above the init block so it is already assigned when init first calls
     * updateAccessLevelAnalytics; below init it would still be null on that call.
     */
    private val jwtProvider: JwtProvider? = jwtProvider

    init {
        updateAccessLevelAnalytics()
        listenToEntitlementsChanges()

        // Each new JWT re-runs the update so the token attribute follows the provider; the
        // returned disposable is not kept.
        jwtProvider?.jwtObservable
            ?.subscribeBy { _ ->
                updateAccessLevelAnalytics()
        }?.ignoreDisposable()
    }

    private fun accessEntitlementSource() =
        when (entitlementsProvider.identifier) {
            EntitlementsSource.IAP -> NewsEventAllAccessEntitlementSource.IAP
            EntitlementsSource.LOGIN -> NewsEventAllAccessEntitlementSource.LOGIN
            EntitlementsSource.NONE -> NewsEventAllAccessEntitlementSource.NONE
        }

    private fun updateAccessLevelAnalytics() {
        // With no provider, or when getJwt() returns null so the inner let yields null, the elvis
        // branch removes the token attribute.
        jwtProvider?.let {
            jwtProvider.getJwt()?.let { jwt ->
                LibraryAnalytics.addExternalAttributes(mapOf(AccessLevelAnalytics.USER_TOKEN_KEY to jwt))
            }
        } ?: let {
            LibraryAnalytics.removeExternalAttribute(AccessLevelAnalytics.USER_TOKEN_KEY)
        }
        val accessLevel = accessLevel()
        LibraryAnalytics.addExternalAttributes(mapOf(
            ACCESS_LEVEL_KEY to accessLevel.analyticsValue))

        // The source attribute is present only for full access; any other level removes it so an
        // earlier value does not linger.
        when (accessLevel) {
            NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT -> {
                LibraryAnalytics.addExternalAttributes(mapOf(ALL_ACCESS_EVENT_SOURCE_KEY to allAccessEventSource().analyticsValue))
            }
            else -> {
                LibraryAnalytics.removeExternalAttribute(ALL_ACCESS_EVENT_SOURCE_KEY)
            }
        }
    }

    fun accessLevel(): NewsEventAccessLevel {
        val paywall = paywall
        if (paywall != null) {
            // A throwing paywall counts as null, which is not HAS_ACCESS, so a present paywall
            // then gives METERED_ACCESS; a null paywall gives NO_ACCESS.
            val hasAccessToEverything = try {
                paywall.hasAccessToEverything()
            } catch (error: Throwable) {
                null
            }
            if (hasAccessToEverything == IssueAccess.HAS_ACCESS) {
                return NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT
            }
        }
        if (paywall != null) {
            return NewsEventAccessLevel.METERED_ACCESS
        }
        return NewsEventAccessLevel.NO_ACCESS
    }

    fun allAccessEventSource() : NewsEventAllAccessEntitlementSource {
        return when (accessLevel()) {
            NewsEventAccessLevel.ALL_ACCESS_ENTITLEMENT -> {
                accessEntitlementSource()
            }
            else -> {
                NewsEventAllAccessEntitlementSource.NONE
            }
        }
    }

    /**
     * Successful updates refresh all attributes; failed ones leave the last written values in
     * place.
     */
    private fun listenToEntitlementsChanges() {
        entitlementsProvider.addAccessInformationUpdatesListener(object : IssueAccessInformationProvider.Listener {
            override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
                updateAccessLevelAnalytics()
            }

            override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Throwable) {
                // Errors are ignored.
            }
        })
    }

    companion object {
        private const val USER_TOKEN_KEY = "UserToken"
        private const val ACCESS_LEVEL_KEY = "AccessLevel"
        private const val ALL_ACCESS_EVENT_SOURCE_KEY = "AllAccessEntitlementSource"
    }
}
