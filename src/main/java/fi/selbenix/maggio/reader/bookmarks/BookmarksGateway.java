package fi.selbenix.maggio.reader.bookmarks;

/**
 * Where the reader keeps page bookmarks; the app hands in its implementation. Page numbers are
 * one-based content page numbers and issueUuid is the issue's id.
 */
public interface BookmarksGateway {
    interface BookmarksGatewayCallback {
        void onRequestFinished(boolean success);
    }

    void addBookmark(int pageNumber, String title, String issueUuid, BookmarksGatewayCallback completion);

    void removeBookmark(int pageNumber, String issueUuid, BookmarksGatewayCallback completion);

    /**
     * Answers at once, unlike add and remove, which report back through their callback.
     */
    boolean isPageBookmarked(int pageNumber, String issueUuid);
}
