/*
 * Checks notification intent extras for a "tab-id" entry and passes its string value to the
 * injected callback.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Intent;
import android.os.BaseBundle;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Utility class for checking and opening the tabs from the notifications.
 */
public final class IntentTabOpener {

    private final Function1<String, Unit> callback;

    public IntentTabOpener(final Function1<String, Unit> callback) {
        Intrinsics.checkNotNullParameter(callback, "callback");
        this.callback = callback;
    }

    public final boolean checkTabIdFromIntent(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        BaseBundle extras = intent.getExtras();

        // The presence of the key is enough here, even if its value is null or not a string.
        return (extras != null && extras.containsKey("tab-id") ? true : false);
    }


    public final void openTabFromIntent(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        // getString yields null for a non-string value as well as a missing one, so such intents
        // are ignored even though the check returned true.
        String tabId = extras.getString("tab-id");
        if (tabId == null) {
            return;
        }

        callback.invoke(tabId);
    }
}
