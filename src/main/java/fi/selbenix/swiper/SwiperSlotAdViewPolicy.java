/*
 * Keeps ad pages among a Swiper's content pages, mapping swiper page index to ad view, with an
 * index mangler rebuilt from the map's keys after every change. When a page appears and no ads
 * exist, it inserts ad pages on both sides of that page from the provider's next flight. While ads
 * exist, each appearance removes those not next to the current page. The mangler answers isAdIndex
 * and translates between swiper and content indexes.
 */
package fi.selbenix.swiper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import fi.selbenix.ads.AdView;
import fi.selbenix.ads.SlotAdFlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SwiperSlotAdViewPolicy implements AdViewDisplayPolicy {
    private SwiperSlotAdProvider mSlotAdProvider;
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, AdView> mAdViews;
    private SwiperIndexMangler mIndexMangler;
    /**
     * Set when a visible page appears and cleared on any disappearance; decides which ad survives
     * a reload.
     */
    private AdView mVisibleAddView;

    private boolean mIsModifyingViews;

    public SwiperSlotAdViewPolicy(SwiperSlotAdProvider slotAdProvider) {
        mIndexMangler = new SwiperIndexMangler(new HashSet<Integer>());
        mAdViews = new HashMap<>();
        mSlotAdProvider = slotAdProvider;
    }

    /**
     * Visits keys in ascending order so slot i-1 is already free: with ads at 2, 5 and 6 and 2
     * removed, 5 moves to 4, then 6 to 5; descending order would let 6 overwrite 5.
     */
    private void decrementIndexForAllAdViewsGreaterThan(Integer index) {
        for (Integer i : mIndexMangler.getSortedIndexes()) {
            if (i > index) {
                AdView adView = mAdViews.get(i);
                mAdViews.remove(i);
                mAdViews.put(i-1, adView);
                // The loop keeps the list fetched at its start, so replacing the mangler here does
                // not change which keys are visited.
                updateIndexMangler();
            }
        }
    }

    private void deleteAdViewsNotAdjacentToCurrentPageFromSwiper(final Swiper swiper) {
        int currentPageIndex = swiper.getCurrentPageIndex();
        // Highest index first, so a removal never shifts ads still to be checked.
        for (Integer index : mIndexMangler.getReverseSortedIndexes()) {
            boolean isCurrentPage = (
                index == currentPageIndex -1 ||
                index == currentPageIndex +1 ||
                index == currentPageIndex);
            if (isCurrentPage) {
                continue;
            }
            removeAdPage(swiper, index);
            // A removal at or below the current page moves that page down one slot.
            if (currentPageIndex >= index) {
                currentPageIndex -= 1;
            }
        }
    }

    /**
     * Called only with an empty map, so no existing ad keys need shifting; no ad goes before the
     * first page or after the last.
     */
    private void insertAdViewsToSwiper(final Swiper swiper, SlotAdFlight adFlight, int aroundIndex) {

        int lastPageIndex = swiper.getPageCount() - 1;

        AdView firstAdView = null;
        if (aroundIndex != 0) {
            firstAdView = mSlotAdProvider.viewForAdFlight(adFlight);
        }

        AdView lastAdView = null;
        if (aroundIndex != lastPageIndex) {
            lastAdView = mSlotAdProvider.viewForAdFlight(adFlight);
        }

        // Map and mangler already list the new page before the swiper inserts it.
        if (firstAdView != null) {
            mAdViews.put(aroundIndex, firstAdView);
            updateIndexMangler();
            swiper.insertPage(aroundIndex);
        }

        if (lastAdView != null) {
            // The leading ad pushed the appearing page up one. With five pages and aroundIndex 2,
            // ads land at 2 and 4; with aroundIndex 0 only a trailing ad is added, at 1.
            int pageIndex;
            if (firstAdView != null) {
                pageIndex = aroundIndex + 2;
            } else {
                pageIndex = aroundIndex + 1;
            }
            mAdViews.put(pageIndex, lastAdView);
            updateIndexMangler();
            swiper.insertPage(pageIndex);
        }
    }

    private void removeAdPage(final Swiper swiper, Integer index) {
        // index must be an ad key, as its view is disposed first.
        mAdViews.get(index).dispose();
        mAdViews.remove(index);
        updateIndexMangler();

        if (index > 0) {
            decrementIndexForAllAdViewsGreaterThan(index);
        }
        swiper.removePage(index);
    }

    @Override
    public boolean isAdIndex(int index) {
        List<Integer> sortedIndexes = mIndexMangler.getSortedIndexes();
        // Checks that the mangler's indexes match the map's keys, throwing rather than answering
        // from stale indexes.
        if (sortedIndexes.size() != mAdViews.size()) {
            throw new IllegalStateException("indexes size: " + sortedIndexes.size() + " adviews size :" +
                                            mAdViews.size());
        }

        return mIndexMangler.isOverridden(index);
    }

    @Override
    public void onPageAppeared(Swiper swiper, int index, boolean visible, boolean reload) {
        // When visible is true, index must be an ad key, since didAppear is called on its view.
        if (visible) {
            mVisibleAddView = mAdViews.get(index);
            mVisibleAddView.didAppear();
        }

        final boolean hasAdViews = mAdViews.size() > 0;

        // Ads are added only on a non-reload appearance with none present; once ads exist, every
        // appearance prunes them, and a reload with no ads does nothing.
        if (!reload && !hasAdViews) {
            final SlotAdFlight adFlight =  mSlotAdProvider.nextFlight();
            if (adFlight != null) {
                mIsModifyingViews = true;
                insertAdViewsToSwiper(swiper, adFlight, index);
                mIsModifyingViews = false;
            }
        } else if (hasAdViews) {
            mIsModifyingViews = true;
            deleteAdViewsNotAdjacentToCurrentPageFromSwiper(swiper);
            mIsModifyingViews = false;
        }
    }

    @Override
    public void onPageDisappeared(Swiper swiper, int index, boolean visible) {
        mVisibleAddView = null;
        if (visible) {
            mAdViews.get(index).didDisappear();
        }
    }

    @Override
    public void onRemovedPage(View view, int index, boolean wasVisible) {

    }

    @Override
    public int originIndex(int index) {
        return mIndexMangler.originIndex(index);
    }

    @Override
    public int swiperIndex(int index) {
        return mIndexMangler.swiperIndex(index);
    }

    @Override
    public int getAdViewCount() {
        return mAdViews.size();
    }

    @Override
    public View getAdViewForPage(int index, Context context) {
        return mAdViews.get(index);
    }

    @Override
    public void onWillReloadData(int count) {
        // With an ad on screen, all others are invalidated and it alone is kept, re-keyed to page
        // 0 whatever its old index.
        if (mVisibleAddView != null) {
            for (AdView adView : mAdViews.values()) {
                if (adView != mVisibleAddView) {
                    adView.invalidate();
                }
            }
            mAdViews.clear();
            mAdViews.put(0, mVisibleAddView);
        } else {
            // Each kept ad pushes the last page one step further. For example, with count 10 and
            // ads at 3, 7 and 12, the limit goes 9, then 10, then 11, and the ad at 12 is
            // invalidated. Its key is removed from the map.
            int index = count-1;
            ArrayList<Integer> indexes = new ArrayList<>(mAdViews.keySet());
            Collections.sort(indexes);

            for (Integer adViewIndex : indexes) {
                if (adViewIndex > index) {
                    AdView adView = mAdViews.get(adViewIndex);
                    adView.invalidate();
                    mAdViews.remove(adViewIndex);
                } else {
                    index++;
                }
            }
        }

        updateIndexMangler();
    }

    @Override
    public void onDidReloadData() {

    }

    private void updateIndexMangler() {

        // Must run after every change to mAdViews so index answers match the map.
        mIndexMangler = new SwiperIndexMangler(mAdViews.keySet());
    }

    @Override
    public boolean areAppearanceCallbacksDisabled() {
        return mIsModifyingViews;
    }
}
