package fi.selbenix.maggio.library.ui;

import android.view.View;

import fi.selbenix.editions.internal.catalog.CatalogEntry;

/**
 * Implemented by the activity hosting the issue lists: an issue tapped in a tab, or a bookmarked
 * page to open.
 */
public interface IssueCallbacks {
    /**
     * currentTabIndex is the tab the tapped issue was shown in.
     */
    void onIssueSelected(CatalogEntry issue, View clickedView, int currentTabIndex);

    /**
     * pageNumber is the bookmarked page within the issue with that maggioGuid.
     */
    void onBookmarkSelected(String maggioGuid, int pageNumber);
}
