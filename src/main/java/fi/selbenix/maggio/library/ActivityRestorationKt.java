/*
 * Sends the user back through the launch screen when an activity is being recreated from saved
 * state or the app is not in the OK state. It starts LaunchActivity in a new, cleared task and
 * finishes the calling activity.
 */
package fi.selbenix.maggio.library;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import fi.selbenix.maggio.library.ui.LaunchActivity;

import kotlin.jvm.internal.Intrinsics;

public final class ActivityRestorationKt {
    public static final void startLaunchActivityIfNeeded(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // A non-null bundle counts as a restore, and either condition alone is enough to redirect.
        if (bundle != null || MaggioStandalone.INSTANCE.getState() != AppState.OK) {
            Intent intent = new Intent(activity, LaunchActivity.class);
            // The launch activity starts a fresh task and none of the old stack survives.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finish();
        }
    }
}
