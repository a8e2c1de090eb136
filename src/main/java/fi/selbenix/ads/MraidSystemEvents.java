package fi.selbenix.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

/** Hands URLs an ad opens to the apps of the device. */
final class MraidSystemEvents {
    /**
     * Static helpers only; never instantiated.
     */
    private MraidSystemEvents() {
    }

    /** Opens the URL in the app that handles it; with a MIME type, in one that plays that type. */
    static void openUrl(String url, @Nullable String mimeType, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (mimeType != null) {
            intent.setDataAndType(Uri.parse(url), mimeType);
        } else {
            intent.setData(Uri.parse(url));
        }
        start(intent, context);
    }

    /** Opens the dialer with a tel: or voicemail: URL, without placing the call. */
    static void openPhoneDialer(String url, Context context) {
        start(new Intent(Intent.ACTION_DIAL, Uri.parse(url)), context);
    }

    private static void start(Intent intent, Context context) {
        // The context need not be an activity, and starting an activity from any other context
        // requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.error("No app to open " + intent.getData());
        }
    }
}
