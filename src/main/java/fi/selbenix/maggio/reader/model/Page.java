package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.io.File;

/**
 * One page of an issue with its portrait and landscape renditions.
 */
public class Page {
    private String mGuid;
    private String mAnalyticsID;
    private String mAdID;
    private boolean mNoAdsAfter;
    private boolean mSlotAdPage;
    private int mIndexInIssue;
    private Article mArticle;
    private Issue mIssue;
    private PageOrientation mPortraitPageOrientation;
    private PageOrientation mLandscapePageOrientation;

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getAnalyticsID() {
        return mAnalyticsID;
    }

    public void setAnalyticsID(String analyticsID) {
        mAnalyticsID = analyticsID;
    }

    public String getAdID() {
        return mAdID;
    }

    public void setAdID(String adID) {
        mAdID = adID;
    }

    public boolean isNoAdsAfter() {
        return mNoAdsAfter;
    }

    public void setNoAdsAfter(boolean noAdsAfter) {
        mNoAdsAfter = noAdsAfter;
    }

    public void setSlotAdPage(boolean slotAdPage) {
        mSlotAdPage = slotAdPage;
    }

    /**
     * Preplaced ad pages (with an ad id) and inserted slot ad pages.
     */
    public boolean isAdPage() {
        return mAdID != null || mSlotAdPage;
    }

    /**
     * A preplaced ad page is loaded when its ad's files are in the issue's ads container (in a
     * directory named by the ad id).
     */
    public boolean isAdLoaded() {
        // Slot ad pages have no ad id, so this is false for them. It also needs the issue to be
        // set.
        return mAdID != null && mIssue != null && new File(mIssue.getAdsContainerPath(), mAdID).isDirectory();
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public void setIndexInIssue(int indexInIssue) {
        mIndexInIssue = indexInIssue;
    }

    public Article getArticle() {
        return mArticle;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    public Issue getIssue() {
        return mIssue;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    public PageOrientation getPortraitPageOrientation() {
        return mPortraitPageOrientation;
    }

    /**
     * Also points the rendition back at this page, which render operations use to reach the issue.
     * Passing null leaves the old rendition's back link as it was.
     */
    public void setPortraitPageOrientation(PageOrientation pageOrientation) {
        mPortraitPageOrientation = pageOrientation;
        if (pageOrientation != null) {
            pageOrientation.setPage(this);
        }
    }

    public void setLandscapePageOrientation(PageOrientation pageOrientation) {
        mLandscapePageOrientation = pageOrientation;
        if (pageOrientation != null) {
            pageOrientation.setPage(this);
        }
    }

    public boolean hasPageOrientationForOrientation(Orientation orientation) {
        return getPageOrientation(orientation) != null;
    }

    /**
     * The rendition for the orientation, or null when the page has none for it.
     */
    public PageOrientation getPageOrientation(Orientation orientation) {
        // Any other orientation, null included, has no rendition here.
        if (orientation == Orientation.PORTRAIT) {
            return mPortraitPageOrientation;
        } else if (orientation == Orientation.LANDSCAPE) {
            return mLandscapePageOrientation;
        }
        return null;
    }

    /**
     * The rendition for the orientation, else the other one.
     */
    public PageOrientation getPageOrientationOrFallback(Orientation orientation) {
        PageOrientation pageOrientation = getPageOrientation(orientation);
        if (pageOrientation == null) {
            // Portrait wins the fallback. The result is null only when the page has neither
            // rendition.
            pageOrientation = mPortraitPageOrientation != null ? mPortraitPageOrientation : mLandscapePageOrientation;
        }
        return pageOrientation;
    }

    /**
     * The page fitted inside the screen of the orientation, then multiplied by the issue's maximum
     * zoom factor.
     */
    public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
        // The page needs at least one rendition. Example: screen 1200x1920 and page 600x800 give
        // fit = min(2, 2.4) = 2, so 1200x1600; a zoom of 2 then gives 2400x3200.
        PageOrientation pageOrientation = getPageOrientationOrFallback(orientation);
        Size screen = orientation == Orientation.LANDSCAPE ? Issue.getScreenLandscapeSize() : Issue.getScreenPortraitSize();
        Size page = pageOrientation.getPageSize();
        float fit = Math.min(screen.width / page.width, screen.height / page.height);
        // Without an issue, no zoom is applied.
        float zoom = mIssue != null ? mIssue.getEffectiveMaximumZoomFactor() : 1.0f;
        return new Size(page.width * fit * zoom, page.height * fit * zoom);
    }

    /**
     * The zoomed view size in whole pixels, scaled down so that one RGB_565 bitmap of it takes at
     * most an eighth of the heap.
     */
    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
        Size size = maximumZoomedViewSizeForOrientation(orientation);
        DisplayEnvironment environment = Issue.getDisplayEnvironment();
        // This is an eighth of the heap in bytes, halved for two bytes per RGB_565 pixel. Without
        // a display environment there is no cap.
        double maxPixels = environment != null ? environment.getMaxMemory() / 8.0 / 2.0 : Double.MAX_VALUE;
        double pixels = (double) size.width * size.height;
        // The square root keeps the aspect ratio while cutting the pixel count. Example: a 256 MiB
        // heap allows 16,777,216 pixels; 8000x4000 is 32,000,000, so the scale is 0.724, giving
        // 5793x2896.
        double scale = pixels > maxPixels ? Math.sqrt(maxPixels / pixels) : 1.0;
        // Sides are truncated, then kept at least 1 pixel.
        return new IntSize((int) Math.max(1, size.width * scale), (int) Math.max(1, size.height * scale));
    }

    /**
     * Size of this page's thumbnail in a spread shown in the orientation: the issue's grid
     * thumbnail height, with the page's own aspect ratio.
     */
    public Size thumbnailSizeForSpreadOrientation(Orientation orientation) {
        // Requires the issue to be set. Example: grid height 200 and page 600x800 give 150x200.
        Size grid = mIssue.sizeOfGridThumbnailInOrientation(orientation);
        Size page = getPageOrientationOrFallback(orientation).getPageSize();
        return new Size(grid.height * page.width / page.height, grid.height);
    }

    @Override
    public String toString() {
        return "Page{guid='" + mGuid + "', index=" + mIndexInIssue + ", adID='" + mAdID + "'}";
    }
}
