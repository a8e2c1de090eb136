/*
 * Keeps a table-of-contents list inside a DrawerLayout in step with page navigation. setTocList
 * fills the adapter. openDrawer selects the entry that covers the current page and shows the
 * drawer. Tapping an entry reports its page to the Listener and closes the drawer. Swipe is locked
 * at construction, so the drawer opens only through openDrawer. The DrawerListener callbacks
 * unlock swipe while the drawer is open and lock it again once it is closed.
 */
package fi.selbenix.maggio.library.news;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;

import java.util.List;

class TocViewManager implements DrawerLayout.DrawerListener {

    public interface Listener {
        void onTocItemClicked(int pageNumber);
    }

    private final TocViewAdapter mTocViewAdapter;
    private final ListView mTocView;
    private final DrawerLayout mDrawerLayout;

    public TocViewManager(@NonNull ListView tocView,
                          @NonNull DrawerLayout drawerLayout,
                          @NonNull final Listener listener) {
        mTocViewAdapter = new TocViewAdapter(LayoutInflater.from(tocView.getContext()));
        mTocView = tocView;
        mTocView.setAdapter(mTocViewAdapter);
        mTocView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Assumes every adapter item is a TocViewEntry; getPageNumber() may be null
                // (openDrawer checks it), in which case no page is selected.
                TocViewEntry tocItem = (TocViewEntry) mTocViewAdapter.getItem(position);
                if (tocItem.getPageNumber() != null) {
                    listener.onTocItemClicked(tocItem.getPageNumber());
                }
                closeDrawer();
            }
        });
        mDrawerLayout = drawerLayout;
        // This must come after mDrawerLayout is assigned, because setAllowSwipe uses it. Starting
        // locked closed keeps users from swiping the drawer open.
        setAllowSwipe(false);
    }

    public void closeDrawer() {
        if (mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.closeDrawer(mTocView);
        }
    }

    public void openDrawer(int pageNumber) {

        // Make pageNumber 1-based instead of 0-based index
        pageNumber += 1;

        // Search Toc list from the end for a pagenumber that is equal or smaller than given page number
        for (int i = mTocViewAdapter.getCount() - 1; i >= 0; --i) {
            TocViewEntry tocEntry = (TocViewEntry) mTocViewAdapter.getItem(i);
            // Example: the entries have pages 1, 5 and 9, and pageNumber 6 becomes 7. Index 2
            // (page 9) is skipped, and index 1 (page 5) matches and is selected. If no entry
            // qualifies, or the list is empty, the selection stays as it was and the drawer still
            // opens.
            if (tocEntry.getPageNumber() != null && pageNumber >= tocEntry.getPageNumber()) {
                mTocView.setSelection(i);
                break;
            }
        }

        // The open call is skipped when the drawer is already open, so repeated calls only move
        // the selection.
        if (!mDrawerLayout.isDrawerOpen(mTocView)) {
            mDrawerLayout.openDrawer(mTocView);
        }
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED blocks user swipes but still lets openDrawer open the drawer from
     * code. LOCK_MODE_UNLOCKED allows swiping in both directions.
     */
    public void setAllowSwipe(boolean state) {
        if (state) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * This is true only once setTocList has supplied at least one entry.
     */
    public boolean canDrawerOpen() {
        return mTocViewAdapter.getCount() > 0;
    }

    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mTocView);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Unlocked so the user can swipe the open drawer shut.
        setAllowSwipe(true);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Locked again so a closed drawer cannot be swiped open.
        setAllowSwipe(false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    public void setTocList(List<TocViewEntry> tocEntries) {
        mTocViewAdapter.setTocEntries(tocEntries);
    }

}
