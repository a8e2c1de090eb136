/*
 * Holds an issue's parsed attributes and articles and derives two cached lists from them. getPages
 * flattens the articles' pages and stamps each with this issue and its index, and getSpreads pairs
 * those pages into spreads, calling getPages first. Both caches stay until setArticles clears
 * them, so later changes to an article's page list are not seen. Every size method reads one
 * static DisplayEnvironment shared by all issues, so configure must run before them or they throw
 * NullPointerException.
 */
package fi.selbenix.maggio.reader.model;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A parsed issue: its attributes, its articles and the pages and spreads made from them.
 */
public class Issue {
    public static final int METADATA_VERSION_MINIMUM = 1;

    /**
     * Static, so one configure call serves every issue; Page also reads it through
     * getDisplayEnvironment to cap render sizes by memory.
     */
    private static DisplayEnvironment sDisplayEnvironment;

    private String mID;
    private String mGUID;
    private int mMetadataVersion;
    private int mPackageVersion;
    private String mVariantName;
    private String mProductName;
    private String mProductTag;
    private String mProduct;
    private Date mPublishDate;
    private boolean mSupportsZooming;
    /**
     * Stays 1, meaning no enlargement, when the issue sets no factor of its own.
     */
    private float mMaximumZoomFactor = 1.0f;
    /**
     * Zero until set; getEffectiveMaximumZoomFactor treats any value below 1 as not set.
     */
    private float mCustomMaximumZoomFactor;
    private boolean mUsesSpreadLayout;
    private String mAdSlotName;
    private boolean mSupportsPortrait;
    private boolean mSupportsLandscape;
    private String mTitle;
    private String mLongDescription;
    private String mCommonBitmapStorePath;
    private File mIssueBasePath;
    private ArrayList<Article> mArticles = new ArrayList<>();
    private HashMap<String, AdInfo> mAdInfos = new HashMap<>();
    /**
     * Null until getPages builds it, and again after setArticles.
     */
    private ArrayList<Page> mPages;
    /**
     * Null until getSpreads builds it; cleared by setArticles.
     */
    private ArrayList<Spread> mSpreads;

    /**
     * Sets the screen every issue is laid out for; called once when the reader is configured.
     */
    public static void configure(DisplayEnvironment displayEnvironment) {
        sDisplayEnvironment = displayEnvironment;
    }

    /**
     * Package-private for Page, which allows for null here by falling back to no memory limit.
     */
    static DisplayEnvironment getDisplayEnvironment() {
        return sDisplayEnvironment;
    }

    public static Size getScreenPortraitSize() {
        return new Size(sDisplayEnvironment.getPortraitScreenWidth(), sDisplayEnvironment.getPortraitScreenHeight());
    }

    public static Size getScreenLandscapeSize() {
        return new Size(sDisplayEnvironment.getLandscapeScreenWidth(), sDisplayEnvironment.getLandscapeScreenHeight());
    }

    /**
     * Pages of all articles in order. Each page gets this issue and its index here.
     */
    public List<Page> getPages() {
        // The index is the position in the flat list, so numbering runs on across articles: two
        // articles of 3 and 2 pages give indexes 0 to 4, and the second article's first page is 3.
        if (mPages == null) {
            mPages = new ArrayList<>();
            for (Article article : mArticles) {
                for (Page page : article.getPages()) {
                    page.setIssue(this);
                    page.setIndexInIssue(mPages.size());
                    mPages.add(page);
                }
            }
        }
        return mPages;
    }

    /**
     * Without a spread layout every page is a spread. With it, pages pair up left and right in
     * issue order; an article laid out FIRST_PAGE_ON_RIGHT starts on a right side (after an
     * empty left one if need be), and a preplaced ad page always stands alone.
     */
    public List<Spread> getSpreads() {
        if (mSpreads == null) {
            // Run for its side effects, so every spread's pages carry their issue and index.
            getPages();
            mSpreads = new ArrayList<>();
            // The last spread whose left page is still waiting for a right one, or null.
            Spread open = null;
            for (Article article : mArticles) {
                List<Page> pages = article.getPages();
                for (int i = 0; i < pages.size(); i++) {
                    Page page = pages.get(i);
                    // An ad page stands alone and closes any waiting spread, leaving that spread's
                    // right side empty; without a spread layout every page takes this branch.
                    if (!mUsesSpreadLayout || page.getAdID() != null) {
                        addSpread(page, null);
                        open = null;
                    } else if (open != null) {
                        open.setRightPage(page);
                        open = null;
                    } else if (i == 0 && article.getSpreadLayoutMode() == Article.SpreadLayoutMode.FIRST_PAGE_ON_RIGHT) {
                        // open stays null, so the article's second page starts a new spread
                        // instead of joining this one.
                        addSpread(null, page);
                    } else {
                        open = addSpread(page, null);
                    }
                }
            }
        }
        return mSpreads;
    }

    private Spread addSpread(Page left, Page right) {
        Spread spread = new Spread();
        spread.setLeftPage(left);
        spread.setRightPage(right);
        spread.setIssue(this);
        // Read before the add, so the index equals the spread's position in mSpreads.
        spread.setIndexInIssue(mSpreads.size());
        mSpreads.add(spread);
        return spread;
    }

    /**
     * Builds a new list on each call, in article order.
     */
    public ArrayList<Article> getArticlesForToc() {
        ArrayList<Article> articles = new ArrayList<>();
        for (Article article : mArticles) {
            if (article.isShowInToc()) {
                articles.add(article);
            }
        }
        return articles;
    }

    public ArrayList<Article> getArticles() {
        return mArticles;
    }

    /**
     * Replacing the articles rebuilds the pages and spreads on next use.
     */
    public void setArticles(ArrayList<Article> articles) {
        // Sets neither the articles' issue nor their pages' article; getPages later sets each
        // page's issue and index.
        mArticles = articles;
        mPages = null;
        mSpreads = null;
    }

    /**
     * Grid thumbnails: three columns across a portrait screen, five across a landscape one, in the
     * aspect of the first page.
     */
    public Size sizeOfGridThumbnailInOrientation(Orientation orientation) {
        boolean landscape = orientation == Orientation.LANDSCAPE;
        Size screen = landscape ? getScreenLandscapeSize() : getScreenPortraitSize();
        // A 1080 wide portrait screen gives 360 wide thumbnails; landscape divides by five
        // instead.
        float width = screen.width / (landscape ? 5 : 3);
        // Height over width; this default is kept only when there are no pages.
        float aspect = 4.0f / 3.0f;
        List<Page> pages = getPages();
        if (!pages.isEmpty()) {
            Size pageSize = pages.get(0).getPageOrientationOrFallback(orientation).getPageSize();
            // A 600 by 800 page gives 1.333, so a 360 wide thumbnail is 480 high.
            aspect = pageSize.height / pageSize.width;
        }
        return new Size(width, width * aspect);
    }

    public File getAdsContainerPath() {
        // The same folder that Factory.deleteAdsContainer builds from the base path.
        // Page.isAdLoaded looks in it for one directory per ad id, and Factory.loadPreplacedAds
        // loads into it.
        return new File(mIssueBasePath, "ads");
    }

    /**
     * The zoom limit: a custom factor set by the app wins over the issue's own; no zooming gives 1.
     */
    public float getEffectiveMaximumZoomFactor() {
        if (!mSupportsZooming) {
            return 1.0f;
        }
        // Example: a custom 2.5 wins over the issue's 4, while a custom 0 (never set) or 0.8 gives
        // the issue's 4. The issue's own factor is returned as set.
        return mCustomMaximumZoomFactor >= 1.0f ? mCustomMaximumZoomFactor : mMaximumZoomFactor;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
    }

    public String getID() {
        return mID;
    }

    public void setID(String id) {
        mID = id;
    }

    public String getGUID() {
        return mGUID;
    }

    public void setGUID(String guid) {
        mGUID = guid;
    }

    public void setMetadataVersion(int metadataVersion) {
        mMetadataVersion = metadataVersion;
    }

    public void setPackageVersion(int packageVersion) {
        mPackageVersion = packageVersion;
    }

    public void setVariantName(String variantName) {
        mVariantName = variantName;
    }

    public String getProductName() {
        return mProductName;
    }

    public void setProductName(String productName) {
        mProductName = productName;
    }

    public String getProductTag() {
        return mProductTag;
    }

    public void setProductTag(String productTag) {
        mProductTag = productTag;
    }

    public String getProduct() {
        return mProduct;
    }

    public void setProduct(String product) {
        mProduct = product;
    }

    public Date getPublishDate() {
        return mPublishDate;
    }

    public void setPublishDate(Date publishDate) {
        mPublishDate = publishDate;
    }

    public void setSupportsZooming(boolean supportsZooming) {
        mSupportsZooming = supportsZooming;
    }

    public void setMaximumZoomFactor(float maximumZoomFactor) {
        mMaximumZoomFactor = maximumZoomFactor;
    }

    public boolean usesSpreadLayout() {
        return mUsesSpreadLayout;
    }

    public void setUsesSpreadLayout(boolean usesSpreadLayout) {
        mUsesSpreadLayout = usesSpreadLayout;
    }

    public String getAdSlotName() {
        return mAdSlotName;
    }

    public void setAdSlotName(String adSlotName) {
        mAdSlotName = adSlotName;
    }

    public boolean supportsPortrait() {
        return mSupportsPortrait;
    }

    public void setSupportsPortrait(boolean supportsPortrait) {
        mSupportsPortrait = supportsPortrait;
    }

    public boolean supportsLandscape() {
        return mSupportsLandscape;
    }

    public void setSupportsLandscape(boolean supportsLandscape) {
        mSupportsLandscape = supportsLandscape;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setLongDescription(String longDescription) {
        mLongDescription = longDescription;
    }

    public String getCommonBitmapStorePath() {
        return mCommonBitmapStorePath;
    }

    public void setCommonBitmapStorePath(String commonBitmapStorePath) {
        mCommonBitmapStorePath = commonBitmapStorePath;
    }

    public File getIssueBasePath() {
        return mIssueBasePath;
    }

    public void setIssueBasePath(File issueBasePath) {
        mIssueBasePath = issueBasePath;
    }

    /**
     * The preplaced ads of the pages, by ad id.
     */
    public HashMap<String, AdInfo> getAdInfos() {
        // Live map; Factory.loadPreplacedAds walks its values to download the ads that are
        // missing.
        return mAdInfos;
    }

    public void setAdInfos(HashMap<String, AdInfo> adInfos) {
        mAdInfos = adInfos;
    }

    @Override
    public String toString() {
        return "Issue{id='" + mID + "', guid='" + mGUID + "', title='" + mTitle + "', articles=" + mArticles.size() + "}";
    }
}
