/*
 * Callback that opens an issue by its GUID at a given page number.
 */
package fi.selbenix.maggio.library.notifications;

public interface IIssueBookmarkOpener {
    void openIssue(String issueGuid, int pageNum);
}
