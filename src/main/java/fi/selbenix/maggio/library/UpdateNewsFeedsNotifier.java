/*
 * Broadcasts a no-argument feeds-updated signal to the listeners in one static, process-wide set.
 */
package fi.selbenix.maggio.library;

import java.util.LinkedHashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

public final class UpdateNewsFeedsNotifier {
    public static final UpdateNewsFeedsNotifier INSTANCE = new UpdateNewsFeedsNotifier();
    /**
     * Insertion-ordered, so listeners are called in the order they were added. Adding the same
     * listener twice keeps one entry, and that listener is called once.
     */
    private static Set<UpdateNewsFeedsNotifierListener> listeners = new LinkedHashSet<>();

    public interface UpdateNewsFeedsNotifierListener {
        void feedsUpdated();
    }

    private UpdateNewsFeedsNotifier() {
    }

    public final void addListener(UpdateNewsFeedsNotifierListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.add(listener);
    }

    public final void removeListener(UpdateNewsFeedsNotifierListener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        listeners.remove(listener);
    }

    public final void feedsUpdated() {
        notifyListeners();
    }

    private final void notifyListeners() {
        // A listener must not add or remove listeners from inside feedsUpdated, since changing the
        // set during this loop throws ConcurrentModificationException. An exception from one
        // listener skips the rest.
        for (UpdateNewsFeedsNotifierListener listener : listeners) {
            listener.feedsUpdated();
        }
    }
}
