/*
 * Renders each thumbnail of one page orientation and saves it as a JPEG under the issue's base
 * path. The constructor chooses the image source once. MDF page references are rendered straight
 * from their MDF, bitmap-store and text-store paths through ImageRenderQueue, and get no provider.
 * Ad pages whose ad is loaded use AdPageBitmapProvider. All other pages use PageBitmapProvider.
 * doOperation passes control to processThumbnails, which does nothing if the orientation is
 * already marked as processed. It sets that mark only after every thumbnail file has been written.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;

import androidx.core.util.AtomicFile;

import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.rendering.bitmaps.AdPageBitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.BitmapProvider;
import fi.selbenix.maggio.reader.rendering.bitmaps.PageBitmapProvider;
import fi.selbenix.maggio.reader.util.IOUtils;

import java.io.FileOutputStream;

import java.io.File;
import java.io.IOException;

/**
 * Operation for processing a single PageOrientation.
 *
 * Each PageOrientation may have thumbnails determined for it. Processing renders each
 * thumbnail from the page and writes it as a JPEG file.
 */
public class PageOrientationProcessOperation extends Operation {

    private final PageOrientation mPageOrientation;
    private final BitmapProvider mBitmapProvider;

    public PageOrientationProcessOperation(PageOrientation pageOrientation) {
        // The cache flag passed to the base operation is false for ad pages and true for all other
        // pages.
        this(pageOrientation, !pageOrientation.getPage().isAdPage());
    }

    private PageOrientationProcessOperation(final PageOrientation pageOrientation, final boolean useCache) {
        super(useCache);
        mPageOrientation = pageOrientation;
        // For MDF references the provider stays null. processThumbnails tests the same reference
        // type, so it never calls the provider for these pages.
        if (pageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
            mBitmapProvider = null;
        } else if (pageOrientation.getPage().isAdPage() && pageOrientation.getPage().isAdLoaded()) {
            mBitmapProvider = new AdPageBitmapProvider(pageOrientation);
        } else {
            mBitmapProvider = new PageBitmapProvider(pageOrientation);
        }
    }

    @Override
    public String toString() {
        final StringBuffer stringBuffer = new StringBuffer(super.toString());
        // The page file is inserted two characters before the end of the base operation's text,
        // not appended after it.
        stringBuffer.insert(stringBuffer.length() - 2, ", pageFile='" + mPageOrientation.getPageFileReference().getFilePath() + '\'');
        return stringBuffer.toString();
    }

    @Override
    public int getIntraPagePriority() {
        return 0;
    }

    @Override
    public OperationResults doOperation() {
        final File basePath = mPageOrientation.getPage().getIssue().getIssueBasePath();

        return processThumbnails(mPageOrientation, basePath);
    }

    @Override
    public Issue getIssue() {
        return getPage().getIssue();
    }

    @Override
    public String getIssueID() {
        return getIssue().getID();
    }

    @Override
    public Orientation getOrientation() {
        return mPageOrientation.getOrientation();
    }

    @Override
    public Page getPage() {
        return mPageOrientation.getPage();
    }

    @Override
    public int getPageIndex() {
        return getPage().getIndexInIssue();
    }

    private OperationResults processThumbnails(PageOrientation pageOrientation, File basePath) {
        // When the thumbnails are already marked as processed, a success result is returned
        // without rendering or writing anything.
        if (!pageOrientation.areThumbnailsProcessed()) {
            for (final Thumbnail thumbnail : pageOrientation.getThumbnails()) {
                Bitmap bitmap = null;

                if (mPageOrientation.getPageFileReference().getType() == PageFileReference.PageFileReferenceType.MDF) {
                    Size thumbnailSize = thumbnail.getSize();
                    PageFileReference pfr = mPageOrientation.getPageFileReference();
                    File issueBasePath = mPageOrientation.getPage().getIssue().getIssueBasePath();

                    // A common bitmap store path is resolved against the issue base path. When
                    // there is none, the issue base path itself is used.
                    String storeFile = mPageOrientation.getPage().getIssue().getCommonBitmapStorePath() != null ?
                            new File(issueBasePath, mPageOrientation.getPage().getIssue().getCommonBitmapStorePath()).getAbsolutePath() :
                            issueBasePath.getAbsolutePath();
                    // The thumbnail's width and height are truncated to int before rendering.
                    bitmap = ImageRenderQueue.drawBitmapScaled(
                            new File(issueBasePath, pfr.getMdfPath()).getAbsolutePath(),
                            new File(issueBasePath, pfr.getBitmapStorePath()).getAbsolutePath(),
                            new File(issueBasePath, pfr.getTextStorePath()).getAbsolutePath(),
                            storeFile,
                            (int) thumbnailSize.width,
                            (int) thumbnailSize.height
                    );
                } else {
                    // The page bitmap is fetched again for each thumbnail. A null bitmap ends the
                    // whole operation with a failure. Thumbnails written earlier stay on disk, and
                    // the processed mark stays unset.
                    final Bitmap pageBitmap = mBitmapProvider.getBitmap();
                    if (pageBitmap == null) {
                        return new OperationResults(new Exception("decoding image returned null"));
                    }

                    // PageBitmapProvider returns the requested size unchanged, so normal pages are
                    // scaled to exactly the thumbnail size.
                    final Size thumbnailSize = mBitmapProvider.getScaledSize(pageBitmap, thumbnail.getSize());

                    bitmap = ImageRenderQueue.drawBitmapScaled(pageBitmap, (int) thumbnailSize.width, (int) thumbnailSize.height, false);
                }

                final File thumbnailFile = new File(basePath, thumbnail.getFileReference().getFilePath());
                // Any existing file is removed before the atomic write replaces it.
                if (thumbnailFile.exists()) {
                    //noinspection ResultOfMethodCallIgnored (will be written over)
                    thumbnailFile.delete();
                }

                final AtomicFile thumbnailAtomicFile = new AtomicFile(thumbnailFile);
                FileOutputStream fos = null;
                try {
                    fos = thumbnailAtomicFile.startWrite();
                    // Thumbnails are stored as JPEG at quality 90.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    thumbnailAtomicFile.finishWrite(fos);
                } catch (IOException e) {
                    Log.error(e);
                    // After a write failure the error is logged and failSilently is given both the
                    // atomic file and the stream. Because the mark stays unset, a later run redoes
                    // every thumbnail.
                    IOUtils.failSilently(thumbnailAtomicFile, fos);
                    return new OperationResults(new Exception(e));
                }
            }

            pageOrientation.setThumbnailsProcessed(true);
        }
        // A success result carries a plain Object as its payload.
        return new OperationResults(new Object());
    }

}
