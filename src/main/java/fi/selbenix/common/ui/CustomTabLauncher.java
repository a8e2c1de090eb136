package fi.selbenix.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat$Api16Impl;

import com.android.billingclient.api.zzo;
import com.fasterxml.jackson.core.type.WritableTypeId;

import fi.selbenix.common.CommonIntentLauncher;
import fi.selbenix.common.R;

import java.net.URL;

import kotlin.ExceptionsKt;

public final class CustomTabLauncher {
    public static final CustomTabLauncher INSTANCE = new CustomTabLauncher();

    private CustomTabLauncher() {
    }

    /**
     * Opens the URL in a custom tab, and falls back to the shared URL opener if launching fails.
     */
    public final void openWebView(Activity activity, URL url) {
        ExceptionsKt.checkNotNullParameter(activity, "activity");
        ExceptionsKt.checkNotNullParameter(url, "url");
        WritableTypeId writableTypeId = new WritableTypeId();
        int color = activity.getResources().getColor(R.color.richieCommonCustomTabToolbarColor);
        // Toolbar color is forced fully opaque
        ((CustomTabColorSchemeParams) writableTypeId.id).toolbarColor = color | (-16777216);
        int color2 = activity.getResources().getColor(R.color.richieCommonCustomTabSecondaryToolbarColor);
        ((CustomTabColorSchemeParams) writableTypeId.id).secondaryToolbarColor = color2;
        ((Intent) writableTypeId.forValue).putExtra("android.support.customtabs.extra.TITLE_VISIBILITY", 1);
        zzo build = writableTypeId.build();
        Uri parse = Uri.parse(url.toString());
        try {
            ((Intent) build.zza).setData(parse);
            Intent intent = (Intent) build.zza;
            Bundle bundle = (Bundle) build.zzb_3;
            Object obj = ActivityCompat.sLock;
            // Launch errors, such as no activity able to handle the intent, are caught below.
            ContextCompat$Api16Impl.startActivity(activity, intent, bundle);
        } catch (Exception unused) {
            // Fallback path; any exception from setting the data or starting the activity leads
            // here.
            CommonIntentLauncher.openUrl(url.toString(), activity);
        }
    }
}
