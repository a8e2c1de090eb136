/*
 * Wraps an issue in view models and keeps its reading order as two parallel lists: spreads, and
 * pages in page order, where each entry in the page list is the same object its spread holds. The
 * constructor builds the spreads first and then finds each model page inside them. addSlotInfos
 * later inserts slot-ad spreads and pages into both lists and shifts the index of everything after
 * them, so pageCount, spreadCount and the index-based getters reflect those inserts. The wrapped
 * issue itself is only read here.
 */
package fi.selbenix.maggio.reader.model.view;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.SlotAdInfo;
import fi.selbenix.maggio.reader.model.Spread;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IssueViewModel {
    private final Issue mIssue;
    private final List<SpreadViewModel> mSpreads;
    private final List<PageViewModel> mPages;

    public IssueViewModel(Issue issue) {
        mIssue = issue;
        // mSpreads must be assigned before the next line, because createPageViewModels searches
        // it; swapping the two lines would fail on a null list.
        mSpreads = createSpreadViewModels(issue.getSpreads(), this);
        mPages = createPageViewModels(issue.getPages());
    }

    /**
     * Throws IllegalStateException if a page of the issue belongs to no spread, so every page
     * position has a view model.
     */
    private List<PageViewModel> createPageViewModels(List<Page> pages) {
        ArrayList<PageViewModel> pageViewModels = new ArrayList<PageViewModel>();
        for (Page page : pages) {
            PageViewModel pageViewModel = null;
            for (SpreadViewModel spreadViewModel : mSpreads) {
                pageViewModel = spreadViewModel.getPageViewModelForPage(page);
                if (pageViewModel != null) {
                    break;
                }
            }
            if (pageViewModel != null) {
                pageViewModels.add(pageViewModel);
            } else {
                throw new IllegalStateException("No page view model found for page.");
            }
        }
        return pageViewModels;
    }

    private List<SpreadViewModel> createSpreadViewModels(List<Spread> spreads,
            IssueViewModel issueViewModel) {
        ArrayList<SpreadViewModel> spreadViewModels = new ArrayList<SpreadViewModel>();
        for (Spread spread : spreads) {
            spreadViewModels.add(new SpreadViewModel(spread, issueViewModel));
        }
        return spreadViewModels;
    }

    public void addSlotInfos(List<SlotAdInfo> slotInfos) {
        // i counts the slot spreads already inserted. Spread indices in slotInfos refer to the
        // list before any insertion, so ascending indices 1 and 2 land at positions 1 and 3.
        int i = 0;
        for (SlotAdInfo slotAdInfo : slotInfos) {
            int j = slotAdInfo.getSpreadIndex() + i;
            // The new ad page takes the page index of the spread now at j, which is the spread it
            // is inserted in front of; that spread and all later ones then move back by one.
            int currentPageIndexInIssue = mSpreads.get(j).getFirstPage().getIndexInIssue();
            // create new spread view model for slot ad spread
            SpreadViewModel slotAdSpreadViewModel =
                    new SpreadViewModel(slotAdInfo, j, currentPageIndexInIssue, this);
            // add new page
            mPages.add(currentPageIndexInIssue, slotAdSpreadViewModel.getLeftPage());
            // add new spread
            mSpreads.add(j, slotAdSpreadViewModel);
            // increment all following spread and page indices in issue
            for (int k = j + 1; k < mSpreads.size(); k++) {
                // The loop starts after j, so the new spread keeps its index while the displaced
                // spread and its pages are incremented; only the view models' counters change, not
                // the model Spread and Page objects.
                SpreadViewModel spreadViewModel = mSpreads.get(k);
                spreadViewModel.incrementIndexInIssue();
                List<PageViewModel> pageViewModels = spreadViewModel.getPages();
                for (PageViewModel pageViewModel : pageViewModels) {
                    pageViewModel.incrementIndexInIssue();
                }
            }
            i++;
        }
    }

    public List<Article> getArticlesForToc() {
        ArrayList<Article> articles = mIssue.getArticlesForToc();
        // A missing table of contents yields an empty list, never null.
        if (articles != null) {
            return articles;
        }
        return new ArrayList<>();
    }

    public PageViewModel getPage(int i) {
        return mPages.get(i);
    }

    public void invalidateSlotAdFlights() {
        for (SpreadViewModel spreadViewModel : mSpreads) {
            if (spreadViewModel.isSlotAdSpread()) {
                spreadViewModel.invalidateSlotAdFlight();
            }
        }
    }

    /**
     * Matches by GUID rather than by reference, so a different Page object with the same GUID
     * still finds the view model; returns null when no page matches.
     */
    public PageViewModel getPage(Page page) {
        for (PageViewModel pageViewModel : mPages) {
            if (page.getGuid().equals(pageViewModel.getPage().getGuid())) {
                return pageViewModel;
            }
        }
        return null;
    }

    public String getAdSlotName() {
        return mIssue.getAdSlotName();
    }

    public File getAdsContainerPath() {
        return mIssue.getAdsContainerPath();
    }

    public String getGuid() {
        return mIssue.getGUID();
    }

    public String getID() {
        return mIssue.getID();
    }

    public Issue getIssue() {
        return mIssue;
    }

    public File getIssueBasePath() {
        return mIssue.getIssueBasePath();
    }

    public String getProduct() {
        return mIssue.getProduct();
    }

    public String getProductName() {
        return mIssue.getProductName();
    }

    public String getProductTag() {
        return mIssue.getProductTag();
    }

    public Date getPublishDate() {
        return mIssue.getPublishDate();
    }

    public SpreadViewModel getSpread(int i) {
        return mSpreads.get(i);
    }

    /**
     * Returns a copy in array form, so callers cannot alter the spread list through it.
     */
    public SpreadViewModel[] getSpreads() {
        return mSpreads.toArray(new SpreadViewModel[mSpreads.size()]);
    }

    public String getTitle() {
        return mIssue.getTitle();
    }

    public int pageCount() {
        return mPages.size();
    }

    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        return mIssue.sizeOfGridThumbnailInOrientation(orientation);
    }

    public int spreadCount() {
        return mSpreads.size();
    }

    public boolean supportsLandscape() {
        return mIssue.supportsLandscape();
    }

    public boolean supportsPortrait() {
        return mIssue.supportsPortrait();
    }

    @Override
    public String toString() {
        return "IssueViewModel{" +
                "mIssue=" + mIssue +
                ", mSpreads=" + mSpreads +
                ", mPages=" + mPages +
                '}';
    }

    public boolean usesSpreadLayout() {
        return mIssue.usesSpreadLayout();
    }
}
