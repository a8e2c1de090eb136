/*
 * Opens URLs and launches intents, logging failures instead of throwing. openUrl passes the URL
 * through the optional analytics decorator and shows it in a Custom Tab tinted with the color from
 * configureCommonIntentLauncher. If launching the tab throws, it falls back to an external VIEW
 * intent. Configure the tint before the first openUrl; until then it is 0 and the toolbar keeps
 * its default color.
 */
package fi.selbenix.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import fi.selbenix.common.analytics.UrlAnalyticsDecorator;
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder;

public class CommonIntentLauncher {
    private static int customTabsTintColor;

    private CommonIntentLauncher() {
    }

    public static void configureCommonIntentLauncher(int customTabsTintColor) {
        CommonIntentLauncher.customTabsTintColor = customTabsTintColor;
    }

    public static void launchIntent(Intent intent, Context context) {
        try {
            // Any exception, such as no activity being able to handle the intent, is logged and
            // swallowed, so callers need no try block.
            context.startActivity(intent);
        } catch (Exception e) {
            Log.error(e);
        }
    }

    public static void openUrl(String url, Context context) {
        Log.debug(url);
        UrlAnalyticsDecorator decorator = UrlAnalyticsDecoratorHolder.INSTANCE.decorator();
        if (decorator != null) {
            url = decorator.decorateUrl(url);
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        int tintColor = customTabsTintColor;
        if (tintColor != 0) {
            // Toolbar color is always fully opaque
            builder.setToolbarColor(tintColor | 0xff000000);
        }
        CustomTabsIntent customTabsIntent = builder.build();
        try {
            customTabsIntent.intent.setData(Uri.parse(url));
            ContextCompat.startActivity(context, customTabsIntent.intent, customTabsIntent.startAnimationBundle);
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
