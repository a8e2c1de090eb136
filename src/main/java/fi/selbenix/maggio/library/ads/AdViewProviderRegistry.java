/*
 * Keeps ad view providers keyed by a string id in registration order, and routes each ad creation
 * request to the provider for the given id. Consent strings and the Android context are pushed to
 * every registered provider when they change. The registry keeps neither value, so a provider
 * registered after such a call gets them only on the next one.
 */
package fi.selbenix.maggio.library.ads;

import android.content.Context;

import fi.selbenix.common.AdViewContainer;
import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.Log;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AdViewProviderRegistry implements PrivacyPolicyConsentListener {
    /**
     * The LinkedHashMap keeps registration order, so consent and context updates reach providers
     * in the order they were added.
     */
    private final Map<String, AdViewProvider> registeredAdProviders = new LinkedHashMap<>();

    public final AdViewContainer createAdView(String adProvider, String adData, int width, int height) {
        AdViewProvider adViewProvider = this.registeredAdProviders.get(adProvider);
        // An id with no registered provider yields null rather than an exception, so callers must
        // handle a missing ad.
        if (adViewProvider != null) {
            return adViewProvider.createAdView(adData, width, height);
        }
        return null;
    }

    @Override // fi.selbenix.common.privacypolicy.PrivacyPolicyConsentListener
    public void onPrivacyPolicyChanged(String iabString, String usString, List<String> acceptedKeys) {
        Iterator<AdViewProvider> iterator = this.registeredAdProviders.values().iterator();
        while (iterator.hasNext()) {
            AdViewProvider provider = iterator.next();
            provider.setIabConsentString(iabString);
            provider.setUsPrivacyConsentString(usString);
        }
    }

    public final void registerAdProvider(String id, AdViewProvider provider) {
        // The first registration wins: a second call with the same id logs a warning and keeps the
        // original provider.
        if (this.registeredAdProviders.containsKey(id)) {
            Log.warn("Ad provider already registered: " + id);
        } else {
            this.registeredAdProviders.put(id, provider);
        }
    }

    public final void updateContext(Context context) {
        Iterator<AdViewProvider> iterator = this.registeredAdProviders.values().iterator();
        while (iterator.hasNext()) {
            iterator.next().setContext(context);
        }
    }
}
