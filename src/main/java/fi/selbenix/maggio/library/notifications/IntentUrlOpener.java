/*
 * Detects an "external_browser_url" string in notification intent extras and opens it through
 * CommonIntentLauncher, using the context given at construction.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;

import fi.selbenix.common.CommonIntentLauncher;

import kotlin.jvm.internal.Intrinsics;

/**
 * Utility class for checking and opening external url from the notifications.
 */
public final class IntentUrlOpener {

    private final Context context;

    public IntentUrlOpener(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final boolean intentContainsExternalUrl(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        BaseBundle extras = intent.getExtras();

        // Only key presence is tested, so true does not guarantee that opening will find a string.
        return (extras != null && extras.containsKey("external_browser_url") ? true : false);
    }


    public final void openExternalUrlFromIntent(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        String url = extras.getString("external_browser_url");
        if (url == null) {
            return;
        }

        // A null or non-string value returns before this call, so openUrl only ever receives a
        // non-null URL.
        CommonIntentLauncher.openUrl(url, context);
    }
}
