/*
 * Wires up the entitlement and download-info providers and publishes them through process-wide
 * holders. When authorization is enabled, it builds a response processor and a
 * DistEntitlementsProvider that uses issues_authorization.json in the app's files directory. It
 * then registers that provider and refreshes entitlements unless the alert type is ALERT. A
 * DistDownloadInfoProvider is installed on every call and receives the entitlements provider, or
 * null when authorization is disabled.
 */
package fi.selbenix.editions.internal.entitlements;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType;
import fi.selbenix.editions.internal.io.DistUrlProvider;
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore;
import fi.selbenix.editions.internal.model.NotificationType;
import fi.selbenix.editions.internal.model.PublisherDataStore;
import fi.selbenix.maggio.reader.model.VariantConfigurator;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class DistEntitlementsInitializer {

    public static final DistEntitlementsInitializer INSTANCE = new DistEntitlementsInitializer();

    private DistEntitlementsInitializer() {
    }

    public static void configure(@Nullable PublisherDataStore publisherDataStore,
                          @Nullable IssuesJsonAlertConfigurationStore alertConfigurationStore,
                          @NonNull Function0 httpAuthorizationProvider,
                          @NonNull Function0 maggioTokenProvider,
                          @Nullable Function0 authorizationCallback,
                          @Nullable Function1 authorizationErrorHandler,
                          @Nullable Function0 alertTypeProvider,
                          @Nullable Function1 responseListener,
                          @Nullable Function0 downloadInfoCallback,
                          @NonNull IAppdataNetworking appdataNetworking,
                          @Nullable JwtProvider jwtProvider,
                          @NonNull SharedPreferences sharedPreferences,
                          @NonNull Context context,
                          @NonNull Executor mainThreadExecutor,
                          @NonNull Executor backgroundExecutor,
                          @Nullable URL urlOverride,
                          boolean authorizationEnabled) {
        // Left null when authorization is off, so the download-info provider below is built
        // without an entitlements provider.
        DistEntitlementsProvider entitlementsProvider = null;

        if (authorizationEnabled) {
            URL authorizationUrl = DistUrlProvider.INSTANCE.getAuthorizationUrl();
            DistAuthorizationResponseProcessor authorizationResponseProcessor = new DistAuthorizationResponseProcessor(sharedPreferences,
                    publisherDataStore,
                    alertConfigurationStore,
                    responseListener);

            File filesDir = context.getFilesDir();
            // The file name is fixed, so every configure call in the process points the provider
            // at the same file.
            File authorizationFileUrl = new File(filesDir, "issues_authorization.json");

            entitlementsProvider = new DistEntitlementsProvider(
                    httpAuthorizationProvider,
                    maggioTokenProvider,
                    authorizationCallback,
                    authorizationErrorHandler,
                    authorizationUrl,
                    appdataNetworking,
                    jwtProvider,
                    authorizationResponseProcessor,
                    authorizationFileUrl,
                    mainThreadExecutor,
                    backgroundExecutor
            );

            // The holder is set even when the refresh below is skipped, so the provider can be
            // reached either way.
            DistEntitlementsProviderHolder.INSTANCE.setDistEntitlementsProvider(entitlementsProvider);

            // A missing alertTypeProvider counts as not ALERT, so the refresh runs; only an ALERT
            // notification type skips this initial refresh.
            if (alertTypeProvider == null || alertTypeProvider.invoke() != NotificationType.ALERT) {
                entitlementsProvider.refreshEntitlements();
            }
        }

        // An override URL replaces the dist download-info URL and also switches the type to
        // EDITIONS. For example, a non-null urlOverride gives the pair (urlOverride, EDITIONS),
        // while null gives (dist URL, DIST).
        URL downloadInfoUrl = urlOverride != null ? urlOverride : DistUrlProvider.INSTANCE.getDownloadInfoUrl();
        @NonNull EditionsDownloadInfoUrlType urlType = EditionsDownloadInfoUrlType.DIST;

        if (urlOverride != null) {
            urlType = EditionsDownloadInfoUrlType.EDITIONS;
        }

        // Supported variants are computed from the context in priority order and handed to the
        // download-info provider.
        String[] prioritizedSupportedVariantsList = VariantConfigurator.buildPrioritizedSupportedVariantsList(context);
        Intrinsics.checkNotNullExpressionValue(prioritizedSupportedVariantsList, "buildPrioritizedSupportedVariantsList(context)");

        // The download-info provider shares appdataNetworking and jwtProvider with the
        // entitlements provider built above.
        EditionsDownloadInfoProviderHolder.INSTANCE.
                setDownloadInfoProvider(new DistDownloadInfoProvider(downloadInfoUrl, urlType, appdataNetworking,
                        jwtProvider, entitlementsProvider, downloadInfoCallback, prioritizedSupportedVariantsList));
    }
}
