/*
 * Reads an issue GUID and a page string from notification intent extras. One method answers
 * whether both are present, and the other passes the GUID and the parsed page to the injected
 * opener. The two methods apply different requirements: the check needs both values, but opening
 * needs only the GUID.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Intent;
import android.os.BaseBundle;

import kotlin.jvm.internal.Intrinsics;

/**
 * Utility class for checking and opening the issue bookmarks from notifications.
 */
public final class IntentIssueBookmarkOpener {

    private final IIssueBookmarkOpener issueBookmarkOpener;

    public IntentIssueBookmarkOpener(final IIssueBookmarkOpener issueBookmarkOpener) {
        Intrinsics.checkNotNullParameter(issueBookmarkOpener, "issueBookmarkOpener");
        this.issueBookmarkOpener = issueBookmarkOpener;
    }

    /**
     * Returns true only when the extras hold both "issue-guid" and "issue-page" as strings; a
     * missing bundle gives false.
     */
    public final boolean checkIssueBookmarkFromIntent(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        boolean result = false;
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return false;
        }

        String issueGuid = extras.getString("issue-guid");
        String pageGuid = extras.getString("issue-page");

        if ((issueGuid != null) && (pageGuid != null)) {
            result = true;
        }

        return result;
    }

    public final void openIssueFromIntent(final Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        BaseBundle extras = intent.getExtras();
        if (extras == null) {
            return;
        }

        String issueGuid = extras.getString("issue-guid");
        if (issueGuid == null) {
            return;
        }

        String pageIndex = extras.getString("issue-page");
        // Page index defaults to 1 when missing
        int pageIndexNumber = 1;
        if (pageIndex != null) {
            // A non-numeric page string makes parseInt throw NumberFormatException, so the opener
            // is not called.
            pageIndexNumber = Integer.parseInt(pageIndex);
        }

        issueBookmarkOpener.openIssue(issueGuid, pageIndexNumber);
    }
}
