/*
 * Adapts one page of an issue for the reader, either wrapping a page from the issue's model or,
 * for a slot ad, building a new Page marked as a slot-ad page with unit-sized orientations. Its
 * index in the issue is kept in its own counter, which IssueViewModel raises when ads are inserted
 * before it. The content index is instead recomputed from the model issue's page list and skips ad
 * pages. Most other getters forward to the page or its article.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.IntSize;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.HtmlOverlay;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Thumbnail;

import java.util.ArrayList;
import java.util.List;

public class PageViewModel {
    private final Page mPage;
    private final SpreadViewModel mSpreadViewModel;
    private final IssueViewModel mIssueViewModel;
    private int mIndexInIssue;
    private final SlotAdInfo mSlotAdInfo;

    public PageViewModel(SlotAdInfo slotAdInfo, int indexInIssue,
                         SpreadViewModel spreadViewModel, IssueViewModel issueViewModel) {
        mPage = new Page();
        mPage.setIssue(issueViewModel.getIssue());
        mPage.setSlotAdPage(true);
        mPage.setIndexInIssue(indexInIssue);
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        // createSlotAdPageOrientations writes through mPage rather than its argument, so mPage
        // must already hold the new page here.
        createSlotAdPageOrientations(mPage);
        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    public PageViewModel(Page page, SpreadViewModel spreadViewModel,
                         IssueViewModel issueViewModel) {
        mPage = page;
        mSpreadViewModel = spreadViewModel;
        mIssueViewModel = issueViewModel;
        // Copies the page's index once; later shifts change only this counter, not the Page.
        mIndexInIssue = page.getIndexInIssue();
        mSlotAdInfo = null;
    }

    private void createSlotAdPageOrientations(Page page) {
        mPage.setPortraitPageOrientation(createPageOrientation(Orientation.PORTRAIT, page));
        mPage.setLandscapePageOrientation(createPageOrientation(Orientation.LANDSCAPE, page));
    }

    /**
     * Both orientations get a 1.0 by 1.0 page size and a single thumbnail of the same size, so the
     * slot-ad page has size data for either orientation.
     */
    private PageOrientation createPageOrientation(Orientation orientation, Page page) {
        PageOrientation pageOrientation = new PageOrientation();
        pageOrientation.setOrientation(orientation);
        pageOrientation.setPage(page);
        pageOrientation.setPageSize(new Size(1.0f, 1.0f));
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.setSize(new Size(1.0f, 1.0f));
        ArrayList<Thumbnail> thumbnails = new ArrayList<>();
        thumbnails.add(thumbnail);
        pageOrientation.setThumbnails(thumbnails);
        return pageOrientation;
    }

    /**
     * Counts only pages of the model issue that are not ad pages; for pages [content, ad, content]
     * the last one yields 1. A result of -1 means the page itself is an ad page or no page with
     * its GUID was found.
     */
    public int getContentIndexInIssue() {
        if (mPage.isAdPage()) {
            return -1;
        }
        List<Page> pages = mPage.getIssue().getPages();
        int contentIndex = -1;
        for (Page p : pages) {
            if (p.isAdPage()) {
                continue;
            }
            contentIndex++;
            if (p.getGuid().equals(mPage.getGuid())) {
                return contentIndex;
            }
        }
        return -1;
    }

    /**
     * Null when the page belongs to no article; getTitle behaves the same.
     */
    public String getKicker() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getKicker();
    }

    public String getTitle() {
        Article article = mPage.getArticle();
        if (article == null) {
            return null;
        }
        return article.getTitle();
    }

    public String getAdID() {
        return mPage.getAdID();
    }

    public String getAnalyticsID() {
        return mPage.getAnalyticsID();
    }

    public String getGuid() {
        return mPage.getGuid();
    }

    /**
     * One-based form of the content index: the example above gives 2, and an ad page gives 0.
     */
    public int getIndexForExternalUse() {
        return getContentIndexInIssue() + 1;
    }

    public String getIndexHtmlPathUrl(HtmlOverlay htmlOverlay) {
        return htmlOverlay.getIndexHtmlPathUrl(mPage);
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public IssueViewModel getIssue() {
        return mIssueViewModel;
    }

    public Page getPage() {
        return mPage;
    }

    public PageOrientation getPageOrientation(Orientation orientation) {
        return mPage.getPageOrientation(orientation);
    }

    /**
     * Only slot-ad pages carry a flight; pages from the issue return null.
     */
    public SlotAdFlight getSlotAdFlight() {
        return mSlotAdInfo != null ? mSlotAdInfo.getSlotAdFlight() : null;
    }

    public SpreadViewModel getSpread() {
        return mSpreadViewModel;
    }

    public void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    /**
     * Also true for slot-ad pages, unlike the check in getContentIndexInIssue, which looks only at
     * the Page.
     */
    public boolean isAdPage() {
        return mPage.isAdPage() || mSlotAdInfo != null;
    }

    public IntSize maximumZoomedRenderSizeForOrientation(Orientation orientation) {
        return mPage.maximumZoomedRenderSizeForOrientation(orientation);
    }

    public Size maximumZoomedViewSizeForOrientation(Orientation orientation) {
        return mPage.maximumZoomedViewSizeForOrientation(orientation);
    }

    public Size thumbnailSizeForSpreadOrientation(Orientation orientation) {
        return mPage.thumbnailSizeForSpreadOrientation(orientation);
    }

    @Override
    public String toString() {
        return "PageViewModel{" +
                "mPage=" + mPage +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
