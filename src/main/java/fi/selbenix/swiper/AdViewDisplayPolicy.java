package fi.selbenix.swiper;

import android.content.Context;
import android.view.View;

/**
 * Decides where ad pages go among the pages of a swiper. Indexes are swiper indexes (ad pages
 * counted) unless named origin indexes (the data source's own pages only).
 */
public interface AdViewDisplayPolicy {
    boolean isAdIndex(int index);

    /** visible: the page is an ad page; reload: the appearance comes from reloading the data. */
    void onPageAppeared(Swiper swiper, int index, boolean visible, boolean reload);

    void onPageDisappeared(Swiper swiper, int index, boolean visible);

    void onRemovedPage(View view, int index, boolean wasVisible);

    /** The data source's index of the page, or -1 for an ad page. */
    int originIndex(int index);

    /**
     * The inverse of originIndex for pages that are not ads.
     */
    int swiperIndex(int originIndex);

    int getAdViewCount();

    /**
     * May return null; AdDisplayingDataSource then shows an empty view.
     */
    View getAdViewForPage(int index, Context context);

    /**
     * count is the data source's page count, without ad pages.
     */
    void onWillReloadData(int count);

    void onDidReloadData();

    /** True while the policy itself adds or removes pages. */
    boolean areAppearanceCallbacksDisabled();
}
