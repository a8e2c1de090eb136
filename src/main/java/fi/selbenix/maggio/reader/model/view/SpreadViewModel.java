/*
 * Adapts one spread of an issue for the reader and owns the page view models of its pages. A
 * spread from the issue gets one view model per page. A slot-ad spread is built from a SlotAdInfo
 * as a new single-page Spread whose left page is the new slot-ad page. Page getters map the model
 * spread's pages back to these view models, and the index counter is raised by IssueViewModel when
 * a slot spread is inserted before it.
 */
package fi.selbenix.maggio.reader.model.view;

import android.graphics.Rect;

import fi.selbenix.ads.SlotAdFlight;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.util.ArrayList;
import java.util.List;

public class SpreadViewModel {
    private final Spread mSpread;
    private final List<PageViewModel> mPageViewModels;
    private final SlotAdInfo mSlotAdInfo;
    private int mIndexInIssue;

    public SpreadViewModel(SlotAdInfo slotAdInfo, int indexInIssue,
                           int startingPageIndexInIssue, IssueViewModel issueViewModel) {
        mPageViewModels = new ArrayList<>();
        // The page shares this spread's starting page index; IssueViewModel inserts it into its
        // page list at that same position.
        PageViewModel pageViewModel = new PageViewModel(slotAdInfo, startingPageIndexInIssue,
                this, issueViewModel);
        mPageViewModels.add(pageViewModel);
        mSpread = new Spread();
        mSpread.setIndexInIssue(indexInIssue);
        mSpread.setForcedPageOrientation(Orientation.INVALID);
        mSpread.setLeftPage(pageViewModel.getPage());
        mSpread.setIssue(issueViewModel.getIssue());
        mSlotAdInfo = slotAdInfo;
        mIndexInIssue = indexInIssue;
    }

    public SpreadViewModel(Spread spread, IssueViewModel issueViewModel) {
        mSpread = spread;
        mPageViewModels = createPageViewModels(spread.getPages(), issueViewModel);
        mSlotAdInfo = null;
        // Copied once; later shifts change only this counter, not the Spread.
        mIndexInIssue = spread.getIndexInIssue();
    }

    private List<PageViewModel> createPageViewModels(List<Page> pages,
                                                     IssueViewModel issueViewModel) {
        ArrayList<PageViewModel> pageViewModels = new ArrayList<>();
        for (Page page : pages) {
            pageViewModels.add(new PageViewModel(page, this, issueViewModel));
        }
        return pageViewModels;
    }

    /**
     * Resolves the view model to its Page and passes the flags on unchanged to the model spread.
     */
    public Rect frameForPage(PageViewModel pageViewModel, Size size,
                             Orientation orientation, boolean z, boolean z2,
                             boolean z3, boolean z4) {
        return mSpread.frameForPage(pageViewModel.getPage(), size, orientation, z, z2, z3, z4);
    }

    public PageViewModel getFirstPage() {
        return getPageViewModelForPage(mSpread.getFirstPage());
    }

    public Orientation getForcedPageOrientation() {
        return mSpread.getForcedPageOrientation();
    }

    public int getIndexInIssue() {
        return mIndexInIssue;
    }

    public PageViewModel getLastPage() {
        return getPageViewModelForPage(mSpread.getLastPage());
    }

    public PageViewModel getLeftPage() {
        return getPageViewModelForPage(mSpread.getLeftPage());
    }

    public int getPageCount() {
        return mSpread.getPageCount();
    }

    /**
     * Compares by reference, so only the exact Page objects held by this spread match; returns
     * null for a null page or one from another spread. IssueViewModel relies on this null to try
     * the next spread.
     */
    public PageViewModel getPageViewModelForPage(Page page) {
        if (page == null) {
            return null;
        } else {
            for (PageViewModel pageViewModel : mPageViewModels) {
                if (pageViewModel.getPage() == page) {
                    return pageViewModel;
                }
            }
            return null;
        }
    }

    /**
     * Returns the internal list, not a copy, so changes to it change this spread.
     */
    public List<PageViewModel> getPages() {
        return mPageViewModels;
    }

    public PageViewModel getRightPage() {
        return getPageViewModelForPage(mSpread.getRightPage());
    }

    public boolean getShouldUseLandscapeLayoutForThumbnails() {
        return mSpread.getShouldUseLandscapeLayoutForThumbnails();
    }

    public Spread getSpread() {
        return mSpread;
    }

    public boolean hasForcedPageOrientation() {
        return mSpread.hasForcedPageOrientation();
    }

    public void incrementIndexInIssue() {
        mIndexInIssue++;
    }

    /**
     * Does nothing for spreads from the issue; for slot-ad spreads it invalidates the flight
     * through reflection, where failures are only logged.
     */
    public void invalidateSlotAdFlight() {
        if (mSlotAdInfo == null) {
            return;
        }
        SlotAdFlight mSlotAdFlight = mSlotAdInfo.getSlotAdFlight();
        AdsPrivateApi.invalidateSlotAdFlight(mSlotAdFlight);
    }

    public boolean isSlotAdSpread() {
        return mSlotAdInfo != null;
    }

    /**
     * Reads the flag from the last page, which SlotAdProcessor uses to keep an ad from following
     * this spread.
     */
    public boolean noAdsAfter() {
        return getLastPage().getPage().isNoAdsAfter();
    }

    @Override
    public String toString() {
        return "SpreadViewModel{" +
                "mSpread=" + mSpread +
                ", mPageViewModels=" + mPageViewModels +
                ", mSlotAdInfo=" + mSlotAdInfo +
                ", mIndexInIssue=" + mIndexInIssue +
                '}';
    }
}
