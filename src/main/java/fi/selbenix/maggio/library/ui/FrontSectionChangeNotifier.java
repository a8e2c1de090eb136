/*
 * Forwards ViewPager page selections to registered listeners and remembers the current page.
 * Listeners are held through weak references, so registering one does not keep it alive; cleared
 * references stay in the list and are skipped when notifying.
 */
package fi.selbenix.maggio.library.ui;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class FrontSectionChangeNotifier extends ViewPager.SimpleOnPageChangeListener
{
    private final List<WeakReference<FrontSectionChangeNotifierListener>> listeners;
    private int currentPage;

    public FrontSectionChangeNotifier()
    {
        listeners = new ArrayList<>();
    }

    /**
     * Compares by identity, so adding the same listener twice registers it only once.
     */
    public final void addListener(
            @NonNull FrontSectionChangeNotifierListener listener)
    {
        for (final WeakReference reference : listeners) {
            if (reference.get() == listener) return;
        }

        listeners.add(new WeakReference(listener));
    }

    @Override
    public void onPageSelected(final int position)
    {
        currentPage = position;

        for (final WeakReference<FrontSectionChangeNotifierListener> reference : listeners) {
            FrontSectionChangeNotifierListener listener = reference.get();

            if (listener != null) listener.onPageSelected(position);
        }
    }

    public final void removeListener(
            @NonNull FrontSectionChangeNotifierListener listener)
    {
        // Returns right after the removal, so the loop never continues over a list it has just
        // changed.
        for (final WeakReference reference : listeners) {
            if (reference.get() == listener) {
                listeners.remove(reference);
                return;
            }
        }
    }

    public final int getCurrentPage()
    {
        return currentPage;
    }

    /**
     * Returns the live list itself, so changes made through it affect who is notified.
     */
    public final List<WeakReference<FrontSectionChangeNotifierListener>> getListeners()
    {
        return listeners;
    }

    /**
     * Sets the page without notifying any listener.
     */
    public final void setCurrentPage(int currentPage)
    {
        this.currentPage = currentPage;
    }

    public interface FrontSectionChangeNotifierListener
    {
        void onPageSelected(final int position);
    }
}
