/*
 * Detects an activity started from the launcher on top of an existing task: it returns true only
 * when the activity is not its task's root and its intent has both the LAUNCHER category and the
 * MAIN action.
 */
package fi.selbenix.common.ui;

import android.app.Activity;

import kotlin.jvm.internal.Intrinsics;

public final class LaunchUtils {
    public static final LaunchUtils INSTANCE = new LaunchUtils();

    private LaunchUtils() {
    }

    public final boolean isTryingToLaunchNewMainActivity(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        return (activity.isTaskRoot() || !activity.getIntent().hasCategory("android.intent.category.LAUNCHER") || activity.getIntent().getAction() == null || !Intrinsics.areEqual(activity.getIntent().getAction(), "android.intent.action.MAIN")) ? false : true;
    }
}
