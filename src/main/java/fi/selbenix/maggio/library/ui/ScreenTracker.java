/*
 * Receives screen-change reports, logs the reason, and notifies weakly held listeners that the
 * user moved to a new screen. Listeners get no arguments, so the reason reaches only the log.
 */
package fi.selbenix.maggio.library.ui;

import fi.selbenix.common.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class ScreenTracker {
    /**
     * Cleared references are skipped when notifying but never removed.
     */
    private List<WeakReference<ScreenTrackerListener>> listeners = new ArrayList();

    public interface ScreenTrackerListener {
        void onUserNavigatedToNewScreen();
    }

    private final void notifyListeners() {
        Iterator<WeakReference<ScreenTrackerListener>> it = this.listeners.iterator();
        while (it.hasNext()) {
            ScreenTrackerListener screenTrackerListener = it.next().get();
            if (screenTrackerListener != null) {
                screenTrackerListener.onUserNavigatedToNewScreen();
            }
        }
    }

    public final void addListener(ScreenTrackerListener screenTrackerListener) {
        Intrinsics.checkNotNullParameter(screenTrackerListener, "listener");
        for (WeakReference<ScreenTrackerListener> weakReference : this.listeners) {
            // Identity comparison keeps a listener from being registered twice.
            if (weakReference.get() == screenTrackerListener) {
                return;
            }
        }
        this.listeners.add(new WeakReference<>(screenTrackerListener));
    }

    /**
     * The reason goes only to the debug log and may be any non-null text.
     */
    public final void currentScreenChanged(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");
        Log.debug(Intrinsics.stringPlus("Current screen changed: ", reason));
        notifyListeners();
    }
}
