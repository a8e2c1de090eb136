package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.core.content.ContextCompat$Api16Impl;

import com.android.billingclient.api.zzo;
import com.fasterxml.jackson.core.type.WritableTypeId;

import fi.selbenix.common.analytics.UrlAnalyticsDecorator;
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder;

/**
 * Opens links in a Custom Tab tinted with the configured color, falling back to a plain VIEW
 * intent.
 */
public class CommonIntentLauncher {
    private static int customTabsTintColor;

    private CommonIntentLauncher() {
    }

    /**
     * A value of 0 leaves the toolbar at its default color.
     */
    public static void configureCommonIntentLauncher(int customTabsTintColor) {
        CommonIntentLauncher.customTabsTintColor = customTabsTintColor;
    }

    public static void launchIntent(Intent intent, Context context) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static void openUrl(String url, Context context) {
        Log.debug(url);
        UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
        if (decorator != null) {
            // The URL is decorated before the tab is built; the fallback below receives the
            // decorated URL and decorates it again.
            url = decorator.decorateUrl(url);
        }
        WritableTypeId builder = new WritableTypeId();
        int tintColor = customTabsTintColor;
        if (tintColor != 0) {
            // Toolbar color is always fully opaque
            ((CustomTabColorSchemeParams) builder.id).toolbarColor = tintColor | 0xff000000;
        }
        zzo customTabsIntent = builder.build();
        try {
            ((Intent) customTabsIntent.zza).setData(Uri.parse(url));
            ContextCompat$Api16Impl.startActivity(context, (Intent) customTabsIntent.zza, (Bundle) customTabsIntent.zzb_3);
        } catch (Exception e) {
            openUrlInExternalBrowser(url, context);
        }
    }

    public static void openUrlInExternalBrowser(String url, Context context) {
        UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
        if (decorator != null) {
            url = decorator.decorateUrl(url);
        }
        launchIntent(new Intent("android.intent.action.VIEW", Uri.parse(url)), context);
    }
}
