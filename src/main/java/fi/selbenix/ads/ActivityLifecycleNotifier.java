/*
 * Watches one activity through its application's lifecycle callbacks and turns the destroy
 * callback for that activity into a no-argument abstract call. Registration happens in the
 * constructor, so listening starts as soon as an instance exists. It lasts until
 * stopListeningForActivityLifecycleCallbacks is called, and every other callback does nothing.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Tells when the given activity is destroyed, until stopListeningForActivityLifecycleCallbacks().
 */
abstract class ActivityLifecycleNotifier implements Application.ActivityLifecycleCallbacks {
    private final Activity mActivity;

    /**
     * Registers with the activity's application here, in the super constructor, before any
     * subclass constructor body runs.
     */
    ActivityLifecycleNotifier(@NonNull Activity activity) {
        mActivity = activity;
        activity.getApplication().registerActivityLifecycleCallbacks(this);
    }

    public abstract void onActivityDestroyed();

    public void stopListeningForActivityLifecycleCallbacks() {
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Callbacks arrive for every activity of the application; the identity check passes on
        // only the watched one.
        if (activity == mActivity) {
            onActivityDestroyed();
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(@NonNull Activity activity) { }

    @Override
    public void onActivityResumed(@NonNull Activity activity) { }

    @Override
    public void onActivityPaused(@NonNull Activity activity) { }

    @Override
    public void onActivityStopped(@NonNull Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
}
