/*
 * Scrolls the fragment shown on the ViewPager's current page back to its top, using the adapter to
 * find that fragment.
 */
package fi.selbenix.maggio.library.ui.view;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import fi.selbenix.maggio.library.ui.LibraryPageAdapter;
import fi.selbenix.maggio.library.ui.ScrollableFragment;

public final class LibraryPageScroller {
    private final ViewPager viewPager;
    private final LibraryPageAdapter libraryPageAdapter;

    public LibraryPageScroller(ViewPager viewPager, LibraryPageAdapter libraryPageAdapter) {
        this.viewPager = viewPager;
        this.libraryPageAdapter = libraryPageAdapter;
    }

    public void scrollCurrentPageToTop() {
        Fragment fragment = libraryPageAdapter.getFragmentAt(viewPager.getCurrentItem());

        // The adapter may have no fragment for the page; the call then does nothing.
        if (fragment == null) {
            return;
        }

        // Fragments that are not ScrollableFragment are left as they are.
        if (ScrollableFragment.class.isInstance(fragment)) {
            ((ScrollableFragment)fragment).resetScroll();
        }
    }
}
