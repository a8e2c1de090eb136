/*
 * Builds the bookmarks provider from the user's app configuration and publishes it through the
 * shared Provider. It publishes an empty Optional instead when there is no token refresher, no
 * bookmarks configuration or no parsable URL. On success it injects the provider into the reader
 * when a reader instance is configured, then asks the provider to refresh. Every exit path updates
 * the shared slot, so any earlier provider is replaced.
 */
package fi.selbenix.maggio.library.bookmarks;

import android.content.Context;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Optional;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.Provider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher;
import fi.selbenix.maggio.library.io.model.AppConfig;
import fi.selbenix.editions.internal.service.MaggioPrivateApi;
import fi.selbenix.maggio.reader.Maggio;

import java.net.MalformedURLException;
import java.net.URL;

import kotlin.jvm.internal.Intrinsics;

public final class BookmarksSetup {

    public static void configureBookmarks(Context context, UserProfile userProfile, AuthorizationTokenRefresher authorizationTokenRefresher, IAppdataNetworking appdataNetworking) {
        // These Kotlin checks throw on a null context or networking. userProfile and the refresher
        // may be null.
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(appdataNetworking, "appdataNetworking");
        // Without a refresher, setup ends before the configuration is even read.
        if (authorizationTokenRefresher == null) {
            Provider.INSTANCE.getBookmarksProvider().update(Optional.Companion.empty());
            return;
        }
        BookmarksConfiguration bookmarksConfiguration = null;
        // A null profile, a null app config and a null bookmarks configuration all lead to the
        // same empty result.
        AppConfig appConfig = userProfile != null ? userProfile.getAppConfig() : null;
        if (appConfig != null) {
            bookmarksConfiguration = appConfig.bookmarksConfiguration;
        }
        if (bookmarksConfiguration == null) {
            Provider.INSTANCE.getBookmarksProvider().update(Optional.Companion.empty());
            return;
        }

        URL url = null;
        // A malformed URL is only printed and leaves url null, which the check below handles like
        // a missing configuration.
        try {
            url = new URL(bookmarksConfiguration.getUrl());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (url == null) {
            Provider.INSTANCE.getBookmarksProvider().update(Optional.Companion.empty());
            return;
        }
        BookmarksProvider bookmarksProvider = new BookmarksProvider(
                url, appdataNetworking, AndroidVersionUtils.legacyPreferences(context), userProfile, authorizationTokenRefresher);
        // The provider is published before injection and before its first refresh, so it is
        // reachable through Provider while still unrefreshed.
        Provider.INSTANCE.getBookmarksProvider().update(new Optional<>(bookmarksProvider));
        // The gateway is injected only when a reader instance already exists, and no injection
        // happens here otherwise.
        if (Maggio.isInstanceConfigured()) {
            Maggio maggio = Maggio.getInstance();
            Intrinsics.checkNotNullExpressionValue(maggio, "getInstance()");
            MaggioPrivateApi.injectBookmarksGateway(maggio, bookmarksProvider);
        }
        // Refresh runs last, after the provider has been published and injected.
        bookmarksProvider.refresh();
    }
}
