/*
 * Tracks whether a remote data update is running and fans out start and finish notifications to
 * registered listeners. Callers report progress through onStartedUpdatingData and
 * onFinishedUpdatingData, which set the flag first and then notify, so a listener that reads
 * isUpdating during the callback sees the new value. Listeners are held weakly and never have to
 * unregister.
 */
package fi.selbenix.maggio.library.ui;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class RemoteDataUpdateCoordinator {
    private boolean isUpdating;
    /**
     * Weak references let listeners be garbage-collected without unregistering; cleared entries
     * stay in the list and are skipped when notifying.
     */
    private List<WeakReference<RemoteDataUpdateCoordinatorListener>> listeners = new ArrayList();

    public interface RemoteDataUpdateCoordinatorListener {
        void onFinishedUpdatingData();

        void onStartedUpdatingData();
    }

    public final void addListener(RemoteDataUpdateCoordinatorListener remoteDataUpdateCoordinatorListener) {
        Intrinsics.checkNotNullParameter(remoteDataUpdateCoordinatorListener, "listener");
        // Compared by identity, so registering the same object twice keeps a single entry.
        for (WeakReference<RemoteDataUpdateCoordinatorListener> weakReference : this.listeners) {
            if (weakReference.get() == remoteDataUpdateCoordinatorListener) {
                return;
            }
        }
        this.listeners.add(new WeakReference<>(remoteDataUpdateCoordinatorListener));
    }

    public final boolean isUpdating() {
        return this.isUpdating;
    }

    public final void notifyListenersOnFinishedUpdatingData() {
        // Listeners are called in registration order; they must not add or remove listeners from
        // inside a callback, as this for-each iterator would then throw
        // ConcurrentModificationException.
        for (WeakReference<RemoteDataUpdateCoordinatorListener> weakReference : this.listeners) {
            RemoteDataUpdateCoordinatorListener remoteDataUpdateCoordinatorListener = weakReference.get();
            if (remoteDataUpdateCoordinatorListener != null) {
                remoteDataUpdateCoordinatorListener.onFinishedUpdatingData();
            }
        }
    }

    public final void notifyListenersOnStartedUpdatingData() {
        for (WeakReference<RemoteDataUpdateCoordinatorListener> weakReference : this.listeners) {
            RemoteDataUpdateCoordinatorListener remoteDataUpdateCoordinatorListener = weakReference.get();
            if (remoteDataUpdateCoordinatorListener != null) {
                remoteDataUpdateCoordinatorListener.onStartedUpdatingData();
            }
        }
    }

    public final void onFinishedUpdatingData() {
        // Setting the flag before notifying means listeners that query isUpdating see false during
        // the finish callback.
        this.isUpdating = false;
        notifyListenersOnFinishedUpdatingData();
    }

    public final void onStartedUpdatingData() {
        this.isUpdating = true;
        notifyListenersOnStartedUpdatingData();
    }

    public final void removeListener(RemoteDataUpdateCoordinatorListener remoteDataUpdateCoordinatorListener) {
        Intrinsics.checkNotNullParameter(remoteDataUpdateCoordinatorListener, "listener");
        Iterator<WeakReference<RemoteDataUpdateCoordinatorListener>> it = this.listeners.iterator();
        while (it.hasNext()) {
            WeakReference<RemoteDataUpdateCoordinatorListener> reference = it.next();
            if (reference.get() == remoteDataUpdateCoordinatorListener) {
                // The loop returns right after removing, so the iterator is never advanced over
                // the changed list; only the first matching entry is removed.
                this.listeners.remove(reference);
                return;
            }
        }
    }
}
