/*
 * Registers banner ad providers in a shared registry and then feeds that registry the privacy
 * consent state. configureBannerAdProviders first calls setupBannerAdProviders, which adds a
 * "richie" provider when the ad manager is configured. It then builds one provider for each class
 * named in the m_ad_view_providers string array, passing the unit id to a single-String
 * constructor. After that, the consent values are pushed into the registry, and the registry is
 * attached as a listener for later consent changes.
 */
package fi.selbenix.maggio.library.ads

import android.content.Context
import fi.selbenix.common.AdViewProvider
import fi.selbenix.common.Log
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.standalone.R

fun configureBannerAdProviders(appConfig: AppConfig?, privacyPolicyConsentInterface: PrivacyPolicyConsentInterface?, context: Context) {
    val googleAdsBannerUnitId = appConfig?.adProviderConfig
    // The providers are registered first, so the consent pushed below reaches them.
    setupBannerAdProviders(context, googleAdsBannerUnitId)
    if (privacyPolicyConsentInterface != null) {
        AdViewProviderRegistryHolder.adViewProviderRegistry.onPrivacyPolicyChanged(
            privacyPolicyConsentInterface.iabString,
            privacyPolicyConsentInterface.usString,
            privacyPolicyConsentInterface.acceptedKeys,
        )

        privacyPolicyConsentInterface.addListener(AdViewProviderRegistryHolder.adViewProviderRegistry)
    } else {
        // Without a consent source the registry still gets one call, with empty strings and no
        // accepted keys.
        AdViewProviderRegistryHolder.adViewProviderRegistry.onPrivacyPolicyChanged("", "", emptyList())
    }
}

/**
 * Each name must be a class with a public one-String constructor that implements AdViewProvider.
 * Any exception, such as a missing class, a missing constructor or a failed cast, is logged and
 * that entry is dropped, so one bad entry does not stop the rest.
 */
private fun createAdProviders(classNames: Array<String>, googleAdsBannerUnitId: String?): List<AdViewProvider> =
    classNames.mapNotNull {
        try {
            Class.forName(it)
                .getConstructor(String::class.java)
                .newInstance(googleAdsBannerUnitId) as AdViewProvider
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }

fun setupBannerAdProviders(context: Context, googleAdsBannerUnitId: String?) {
    val adViewProviderRegistry = AdViewProviderRegistryHolder.adViewProviderRegistry
    if (AdManagerHolder.isConfigured()) {
        // The "richie" provider is registered before the array-based providers.
        adViewProviderRegistry.registerAdProvider("richie", RichieAdViewProvider(AdManagerHolder.adManager()))
    }

    val adViewProviders = createAdProviders(context.resources.getStringArray(R.array.m_ad_view_providers), googleAdsBannerUnitId)
    for (adViewProvider in adViewProviders) {
        // Each provider is registered under the id it reports itself.
        adViewProviderRegistry.registerAdProvider(adViewProvider.id, adViewProvider)
    }
}
