/*
 * Holds one page's rendition for a single orientation as mutable state filled in through setters,
 * with a back link to its Page. getThumbnails creates its list on first read, so callers can add
 * to it without a null check. The other getters return whatever was set, which may be null, and
 * the two processed flags are plain booleans that start false.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Orientation;

import java.util.ArrayList;

/**
 * One rendition of a page for a device orientation: its size, files, thumbnails and overlays.
 */
public class PageOrientation {
    private Orientation mOrientation;
    /**
     * Layout code reads this as the page's shape: Spread.frameForPage uses width over height, and
     * SpreadView maps taps into these units.
     */
    private Size mPageSize;
    private Size mOriginalPageSize;
    private PageFileReference mPageFileReference;
    /**
     * Back link to the owning page. Render operations reach the issue and the page's ad ID through
     * it, so it must be set before the rendition is queued for rendering.
     */
    private Page mPage;
    private ArrayList<HtmlOverlay> mHtmlOverlays;
    private ArrayList<Thumbnail> mThumbnails;
    private boolean mThumbnailsProcessed;
    private boolean mLargeImageProcessed;

    public Orientation getOrientation() {
        return mOrientation;
    }

    public void setOrientation(Orientation orientation) {
        mOrientation = orientation;
    }

    public Size getPageSize() {
        return mPageSize;
    }

    public void setPageSize(Size pageSize) {
        mPageSize = pageSize;
    }

    public void setOriginalPageSize(Size originalPageSize) {
        mOriginalPageSize = originalPageSize;
    }

    public PageFileReference getPageFileReference() {
        return mPageFileReference;
    }

    public void setPageFileReference(PageFileReference pageFileReference) {
        mPageFileReference = pageFileReference;
    }

    public Page getPage() {
        return mPage;
    }

    public void setPage(Page page) {
        mPage = page;
    }

    public ArrayList<HtmlOverlay> getHtmlOverlays() {
        return mHtmlOverlays;
    }

    public void setHtmlOverlays(ArrayList<HtmlOverlay> htmlOverlays) {
        mHtmlOverlays = htmlOverlays;
    }

    /**
     * Never null; an orientation without thumbnails gives an empty list.
     */
    public ArrayList<Thumbnail> getThumbnails() {
        // The list is created once and stored, so items added to the returned list stay on this
        // rendition.
        if (mThumbnails == null) {
            mThumbnails = new ArrayList<>();
        }
        return mThumbnails;
    }

    public void setThumbnails(ArrayList<Thumbnail> thumbnails) {
        mThumbnails = thumbnails;
    }

    public boolean areThumbnailsProcessed() {
        return mThumbnailsProcessed;
    }

    public void setThumbnailsProcessed(boolean thumbnailsProcessed) {
        mThumbnailsProcessed = thumbnailsProcessed;
    }

    public void setLargeImageProcessed(boolean largeImageProcessed) {
        mLargeImageProcessed = largeImageProcessed;
    }

    @Override
    public String toString() {
        return "PageOrientation{" + mOrientation + ", size=" + mPageSize + ", " + mPageFileReference + "}";
    }
}
