/*
 * Holds one article's parsed attributes and its page list. Issue flattens the page lists of its
 * articles into the issue's pages and spreads, reads the spread layout mode when pairing each
 * article's first page, and filters articles on the table of contents flag.
 */
package fi.selbenix.maggio.reader.model;

import java.util.ArrayList;

/**
 * An item of the issue: its table of contents texts and its pages in order.
 */
public class Article {
    /**
     * FIRST_PAGE_ON_RIGHT changes pairing in Issue.getSpreads only when the issue uses a spread
     * layout, and only for the article's first page when no left page is waiting for a partner.
     */
    public enum SpreadLayoutMode {
        DEFAULT,
        FIRST_PAGE_ON_RIGHT
    }

    private String mID;
    private String mGuid;
    private String mKicker;
    private String mTitle;
    private String mShortDescription;
    private String mAuthor;
    private boolean mShowInToc;
    private SpreadLayoutMode mSpreadLayoutMode = SpreadLayoutMode.DEFAULT;
    private ArrayList<Page> mPages = new ArrayList<>();
    private Issue mIssue;

    public void setID(String id) {
        mID = id;
    }

    public void setGuid(String guid) {
        mGuid = guid;
    }

    public String getKicker() {
        return mKicker;
    }

    public void setKicker(String kicker) {
        mKicker = kicker;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setShortDescription(String shortDescription) {
        mShortDescription = shortDescription;
    }

    public void setAuthor(String author) {
        mAuthor = author;
    }

    public boolean isShowInToc() {
        return mShowInToc;
    }

    public void setShowInToc(boolean showInToc) {
        mShowInToc = showInToc;
    }

    public SpreadLayoutMode getSpreadLayoutMode() {
        return mSpreadLayoutMode;
    }

    public void setSpreadLayoutMode(SpreadLayoutMode spreadLayoutMode) {
        mSpreadLayoutMode = spreadLayoutMode;
    }

    /**
     * Returns the live list, so changes to it show in the article. Issue caches its pages and
     * spreads and rebuilds them only after setArticles.
     */
    public ArrayList<Page> getPages() {
        return mPages;
    }

    public void setPages(ArrayList<Page> pages) {
        mPages = pages;
    }

    public void setIssue(Issue issue) {
        mIssue = issue;
    }

    @Override
    public String toString() {
        return "Article{id='" + mID + "', title='" + mTitle + "', pages=" + mPages.size() + "}";
    }
}
