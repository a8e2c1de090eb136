/*
 * Checks that a US privacy consent string already stored in preferences reaches the banner ad
 * providers when configureBannerAdProviders runs with no change reported. The test stores the
 * choice through one PrivacyPolicyConsent, configures the global ad manager, runs the setup with a
 * second PrivacyPolicyConsent over the same preferences, and reads the registry's private provider
 * map by reflection.
 */
package fi.selbenix.maggio.library.ads;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import fi.selbenix.common.AdViewProvider;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.AppdataNetworkingPrivateApi;
import fi.selbenix.editions.internal.ads.AdManagerHolder;
import fi.selbenix.editions.internal.util.AdsPrivateApi;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdProviderSetupTest {
    @Test
    public void aStoredChoiceReachesTheProvidersRegisteredAtLaunch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getSharedPreferences("consent", Context.MODE_PRIVATE);
        // Stores "1YYN" as the US privacy string, with an empty first string and no accepted keys.
        new PrivacyPolicyConsent(preferences, 1, List.of(), false).setConsentData("", "1YYN", List.of());
        // The global ad manager is configured before the provider setup, in launch order.
        AdManagerHolder.configure(AdsPrivateApi.INSTANCE.createAdManager(app, "ads-setup-test", StorageOption.INTERNAL,
                AppdataNetworkingPrivateApi.createAppdataNetworking(app), false));

        // The next launch, with no change reported.
        AdProviderSetupKt.configureBannerAdProviders(null, new PrivacyPolicyConsent(preferences, 1, List.of(), false), app);

        // The registered providers sit in the private map registeredAdProviders, keyed by name,
        // and the "richie" entry must carry the stored string.
        Field providers = AdViewProviderRegistry.class.getDeclaredField("registeredAdProviders");
        providers.setAccessible(true);
        AdViewProviderRegistry registry = AdViewProviderRegistryHolder.INSTANCE.getAdViewProviderRegistry();
        assertEquals("1YYN", ((Map<String, AdViewProvider>) providers.get(registry)).get("richie").getUsPrivacyConsentString());
    }
}
