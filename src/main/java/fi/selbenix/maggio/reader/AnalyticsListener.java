package fi.selbenix.maggio.reader;

import android.app.Activity;

import java.util.Date;

/**
 * Reading events of an issue presentation, for the app's analytics.
 */
public interface AnalyticsListener {
    /**
     * The issue the events are about.
     */
    interface AnalyticsInfo {
        String getIssueID();

        String getIssueTitle();

        String getProduct();

        String getProductName();

        String getProductTag();

        Date getPublishDate();
    }

    void onLinkClicked(AnalyticsInfo info, String label, String action);

    void onRotated(AnalyticsInfo info, String orientation);

    void onNavigatedToPage(Activity activity, AnalyticsInfo info, int pageIndex, int pageTagNumber, int spreadColor,
                           String label, String action, String navigationMethod, String sectionLabel,
                           String sectionAction, String sectionNavigationMethod);

    void onDidStartFillingCrossword(AnalyticsInfo info, int crosswordIndex, int pageIndex, String solvinType,
                                    String label, String action, String name);

    void onNavigatedToThumbnailGrid(AnalyticsInfo info, String label, String action);

    void onOpenedTOC(AnalyticsInfo info, String label);

    void onClosedTOC(AnalyticsInfo info, String label);

    void onIssueReadingActivityDestroy(AnalyticsInfo info);
}
