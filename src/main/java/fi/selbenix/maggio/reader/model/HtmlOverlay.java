package fi.selbenix.maggio.reader.model;

import java.io.File;

/**
 * An HTML object placed on a page; filePath is the overlay's root directory inside the issue.
 */
public class HtmlOverlay {
    private String mFilePath;
    private Size mIntrinsicSize;

    public void setFilePath(String filePath) {
        mFilePath = filePath;
    }

    public void setIntrinsicSize(Size intrinsicSize) {
        mIntrinsicSize = intrinsicSize;
    }

    /**
     * file: URL of the overlay's index.html under the issue base path of the page.
     */
    public String getIndexHtmlPathUrl(Page page) {
        // The page must already have its issue, which Issue.getPages sets; the path is relative to
        // the issue base path.
        File root = new File(page.getIssue().getIssueBasePath(), mFilePath);
        return new File(root, "index.html").toURI().toString();
    }
}
