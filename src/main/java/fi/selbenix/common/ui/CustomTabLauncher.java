/*
 * Opens a URL in a Chrome Custom Tab that uses the app's toolbar colors and shows the page title.
 * If setting up or starting the tab throws, it opens the URL through CommonIntentLauncher.openUrl
 * instead.
 */
package fi.selbenix.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.R;

import java.net.URL;

import kotlin.jvm.internal.Intrinsics;

public final class CustomTabLauncher {
    public static final CustomTabLauncher INSTANCE = new CustomTabLauncher();

    private CustomTabLauncher() {
    }

    public final void openWebView(Activity activity, URL url) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(url, "url");
        CustomTabsIntent.Builder writableTypeId = new CustomTabsIntent.Builder();
        // -16777216 is 0xFF000000, so the OR below sets the alpha byte to 0xFF; for example, a
        // resource color of 0x00336699 becomes 0xFF336699.
        int color = activity.getResources().getColor(R.color.richieCommonCustomTabToolbarColor);
        // Toolbar color is forced fully opaque
        writableTypeId.setToolbarColor(color | (-16777216));
        // The secondary toolbar color is passed through unchanged, without the alpha being forced.
        int color2 = activity.getResources().getColor(R.color.richieCommonCustomTabSecondaryToolbarColor);
        writableTypeId.setSecondaryToolbarColor(color2);
        writableTypeId.setShowTitle(true);
        CustomTabsIntent build = writableTypeId.build();
        Uri parse = Uri.parse(url.toString());
        // Any exception from setting the data or starting the activity, such as no activity being
        // able to handle the intent, falls back to the generic opener with the same URL.
        try {
            build.intent.setData(parse);
            Intent intent = build.intent;
            Bundle bundle = build.startAnimationBundle;
            ContextCompat.startActivity(activity, intent, bundle);
        } catch (Exception unused) {
            CommonIntentLauncher.openUrl(url.toString(), activity);
        }
    }
}
