package fi.selbenix.maggio.reader.model;

import android.graphics.Rect;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One or two pages shown side by side. A one-page spread has only a left page, or only a right
 * page when its article starts on the right.
 */
public class Spread {
    private Page mLeftPage;
    private Page mRightPage;
    private Issue mIssue;
    private int mIndexInIssue;
    private Orientation mForcedPageOrientation;

    public Page getLeftPage() {
        return mLeftPage;
    }

    public void setLeftPage(Page leftPage) {
        mLeftPage = leftPage;
    }

    public Page getRightPage() {
        return mRightPage;
    }

    public void setRightPage(Page rightPage) {
        mRightPage = rightPage;
    }

    public Page getFirstPage() {
        // Null only when the spread has no page on either side.
        return mLeftPage != null ? mLeftPage : mRightPage;
    }

    public Page getLastPage() {
        return mRightPage != null ? mRightPage : mLeftPage;
    }

    /**
     * Left to right, without missing sides.
     */
    public List<Page> getPages() {
        // A new list each call; changing it does not change the spread.
        ArrayList<Page> pages = new ArrayList<>(2);
        if (mLeftPage != null) {
            pages.add(mLeftPage);
        }
        if (mRightPage != null) {
            pages.add(mRightPage);
        }
        return pages;
    }

    public int getPageCount() {
        return getPages().size();
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public Orientation getForcedPageOrientation() {
        return mForcedPageOrientation;
    }

    public void setForcedPageOrientation(Orientation forcedPageOrientation) {
        mForcedPageOrientation = forcedPageOrientation;
    }

    /**
     * Null and INVALID both mean the spread follows the device orientation.
     */
    public boolean hasForcedPageOrientation() {
        return mForcedPageOrientation != null && mForcedPageOrientation != Orientation.INVALID;
    }

    /**
     * Two-page spreads lay their thumbnails out as one landscape image.
     */
    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return getPageCount() > 1;
    }

    /**
     * Frame in pixels of the page inside a view of the given size.
     *
     * @param showAllPages       lay out every page of the spread side by side (a one-sided spread
     *                           keeps its side), else only this page fills the view
     * @param centerHorizontally center the content horizontally, else align it left
     * @param centerVertically   center the content vertically, else align it top
     * @param fitWidth           scale the content to the view's width even if it gets taller than
     *                           the view, else fit it inside the view
     */
    public Rect frameForPage(Page page, Size viewSize, Orientation orientation, boolean showAllPages,
                             boolean centerHorizontally, boolean centerVertically, boolean fitWidth) {
        // Without showAllPages only the given page is measured, so it fills the view alone.
        List<Page> pages = showAllPages ? getPages() : Collections.singletonList(page);
        // Every page is scaled to a common height of 1; widths are then its aspect ratio.
        float[] widths = new float[pages.size()];
        float contentWidth = 0;
        for (int i = 0; i < pages.size(); i++) {
            Size size = pages.get(i).getPageOrientationOrFallback(orientation).getPageSize();
            widths[i] = size.width / size.height;
            contentWidth += widths[i];
        }
        // A one-sided spread in a spread layout keeps an empty slot for the missing side.
        float leftOffset = 0;
        if (showAllPages && pages.size() == 1 && mIssue != null && mIssue.usesSpreadLayout()) {
            if (mRightPage != null && mLeftPage == null) {
                // The page goes right of an empty left slot, and the content is two pages wide.
                leftOffset = widths[0];
            }
            contentWidth += widths[0];
        }
        // Content is 1 unit high, so scale is its height in pixels. Example: two 600x800 pages
        // give widths of 0.75 each, 1.5 in total. In a 1200x900 view, scale = min(800, 900) = 800
        // and origin y is 50. The frames are (0,50,600,850) and (600,50,1200,850).
        float scale = fitWidth ? viewSize.width / contentWidth : Math.min(viewSize.width / contentWidth, viewSize.height);
        float originX = centerHorizontally ? (viewSize.width - contentWidth * scale) / 2 : 0;
        // With fitWidth the content may be taller than the view, so a centred origin can be
        // negative.
        float originY = centerVertically ? (viewSize.height - scale) / 2 : 0;
        float x = originX + leftOffset * scale;
        for (int i = 0; i < pages.size(); i++) {
            if (pages.get(i) == page) {
                return new Rect(Math.round(x), Math.round(originY), Math.round(x + widths[i] * scale), Math.round(originY + scale));
            }
            x += widths[i] * scale;
        }
        // A page not among the laid-out pages gives an empty rect.
        return new Rect();
    }

    @Override
    public String toString() {
        return "Spread{index=" + mIndexInIssue + ", left=" + mLeftPage + ", right=" + mRightPage + "}";
    }
}
