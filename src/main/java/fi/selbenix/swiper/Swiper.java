package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/** A row of pages swiped one at a time, with its data source and delegate. */
public interface Swiper {
    interface DataSource {
        interface Listener {
            void onDataChanged();
        }

        int getPageCount();

        View getContentForPage(int position, Context context);

        /** The page's view was taken out of the swiper. */
        void onDidRemovePage(View view, int position);

        void setListener(Listener listener);
    }

    interface Delegate {
        void onPageDidAppear(int index);

        void onPageDidDisappear(int index);

        /** A swipe between two pages, percent going from 0 (at fromIndex) to 1 (at toIndex). */
        void onPan(float percent, int fromIndex, int toIndex);
    }

    /** -1 when there are no pages. */
    int getCurrentPageIndex();

    int getPageCount();

    void insertPage(int index);

    void removePage(int index);

    /**
     * Asks the data source for pages again; the count may change.
     */
    void reloadData();

    void setCurrentPageIndex(int index, boolean smoothScroll);
}
