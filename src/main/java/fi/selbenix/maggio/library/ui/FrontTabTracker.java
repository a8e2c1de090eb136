/*
 * Passes front tab changes, by tab id, to listeners held by strong reference, in the order they
 * were added. The same listener can be added more than once and is then notified once per
 * registration.
 */
package fi.selbenix.maggio.library.ui;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class FrontTabTracker
{
    private final List<Listener> listeners;

    public FrontTabTracker()
    {
        listeners = new ArrayList<>();
    }

    public final void addListener(@NonNull Listener listener)
    {
        listeners.add(listener);
    }

    public final void frontTabChangedToTab(@NonNull String tabId)
    {
        for (Listener listener : listeners) {
            listener.onFrontTabChanged(tabId);
        }
    }

    public final void removeListener(@NonNull Listener listener)
    {
        listeners.remove(listener);
    }

    public interface Listener
    {
        void onFrontTabChanged(String tabId);
    }
}
