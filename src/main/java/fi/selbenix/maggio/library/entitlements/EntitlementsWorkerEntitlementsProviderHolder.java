/*
 * Builds a fresh entitlements-worker provider from a worker URL, networking, preferences, a cache
 * file and a token gateway. The preferences are wrapped in a basic-auth gateway. The provider's
 * analytics and alert events are wired to an analytics injector and the shared alerts coordinator.
 * The holder keeps no reference, so each configure call creates a separate provider and injector
 * that the caller owns.
 */
package fi.selbenix.maggio.library.entitlements;

import android.content.SharedPreferences;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.maggio.library.analytics.EntitlementsAnalyticsDataInjector;
import fi.selbenix.maggio.library.ui.EntitlementsAlertsCoordinatorHolder;

import java.io.File;
import java.net.URL;

import kotlin.jvm.internal.Intrinsics;

public final class EntitlementsWorkerEntitlementsProviderHolder {
    public final static EntitlementsWorkerEntitlementsProviderHolder INSTANCE = new EntitlementsWorkerEntitlementsProviderHolder();

    private EntitlementsWorkerEntitlementsProviderHolder() {
    }

    public final EntitlementsWorkerEntitlementsProvider configure(URL entitlementsWorkerUrl, IAppdataNetworking appdataNetworking, SharedPreferences preferences, File cacheFile, TokenGateway tokenGateway) {
        Intrinsics.checkNotNullParameter(entitlementsWorkerUrl, "entitlementsWorkerUrl");
        Intrinsics.checkNotNullParameter(appdataNetworking, "appdataNetworking");
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        Intrinsics.checkNotNullParameter(cacheFile, "cacheFile");
        Intrinsics.checkNotNullParameter(tokenGateway, "tokenGateway");
        EntitlementsWorkerEntitlementsProvider setup = new EntitlementsWorkerEntitlementsProvider(entitlementsWorkerUrl, appdataNetworking, tokenGateway, new PreferencesBasicAuthGateway(preferences), cacheFile);
        EntitlementsAnalyticsDataInjector dataInjector = new EntitlementsAnalyticsDataInjector();
        // The injector is seeded with the provider's current legacy analytics before it is
        // registered, so it starts from existing data rather than waiting for the next update.
        dataInjector.analyticsDataUpdated(setup.getLegacyAnalyticsData());
        setup.addAnalyticsDataListener(dataInjector);
        // Every provider made here reports to the same coordinator instance taken from its holder.
        setup.addAlertsListener(EntitlementsAlertsCoordinatorHolder.INSTANCE.getEntitlementsAlertsCoordinator());
        return setup;
    }
}
