/*
 * Tracks whether the whole app process is in the foreground and reports each transition to a
 * Callbacks implementation. The constructor registers on the process-wide lifecycle and seeds
 * appInBackground from its current state. onStateChanged then flips the flag on ON_RESUME and
 * ON_STOP, and calls the matching callback only when the flag actually changes. After
 * stopListeningForApplicationLifecycleCallbacks the flag stops updating.
 */
package fi.selbenix.common;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;
import kotlin.NoWhenBranchMatchedException;

public final class ApplicationLifecycle implements LifecycleEventObserver {
    private boolean appInBackground;
    private final Callbacks callbacks;
    private final LifecycleOwner processLifecycleOwner;

    public interface Callbacks {
        void onAppToBackground();

        void onAppToForeground();
    }

    public ApplicationLifecycle(Callbacks callbacks) {
        boolean inBackground;
        this.callbacks = callbacks;
        LifecycleOwner sInstance = ProcessLifecycleOwner.get();
        this.processLifecycleOwner = sInstance;
        Lifecycle lifecycle = this.processLifecycleOwner.getLifecycle();
        // androidx replays catch-up events to a new observer here, while the flag still holds its
        // default false, so a replayed ON_RESUME fires no callback.
        lifecycle.addObserver(this);
        // Only a RESUMED process counts as being in the foreground.
        int ordinal = lifecycle.getCurrentState().ordinal();
        // Ordinals 0 to 3 are DESTROYED, INITIALIZED, CREATED and STARTED.
        if (ordinal == 0 || ordinal == 1 || ordinal == 2 || ordinal == 3) {
            inBackground = true;
        } else if (ordinal == 4) {
            inBackground = false;
        } else {
            throw new NoWhenBranchMatchedException();
        }
        this.appInBackground = inBackground;
    }

    public final boolean getAppInBackground() {
        return this.appInBackground;
    }

    @Override // androidx.lifecycle.LifecycleEventObserver
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // ON_PAUSE is ignored, so a paused but still started process stays in the foreground until
        // ON_STOP.
        if (event == Lifecycle.Event.ON_RESUME) {
            if (this.appInBackground) {
                this.appInBackground = false;
                this.callbacks.onAppToForeground();
            }
        } else if (event == Lifecycle.Event.ON_STOP) {
            if (!this.appInBackground) {
                this.appInBackground = true;
                this.callbacks.onAppToBackground();
            }
        }
    }

    public final void stopListeningForApplicationLifecycleCallbacks() {
        this.processLifecycleOwner.getLifecycle().removeObserver(this);
    }
}
