/*
 * Turns a request for a page image into a PageRenderOperation, caps its size at the screen's long
 * side, and hands it to the RuleEngine, which runs it on its own thread. The operation decodes
 * either an MDF page through the native renderer or an image file through the bitmap utilities,
 * and returns a bitmap or an exception. The completion listener reposts the result to the main
 * thread and drops it there if the operation was cancelled in the meantime, so a caller that
 * cancels before the post runs gets no callback.
 */
package fi.selbenix.maggio.reader.rendering;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.MaggioGlobals;
import fi.selbenix.maggio.reader.cache.BitmapUtils;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.util.DisplayResolution;
import fi.selbenix.maggio.reader.util.ExtendedFormatsBitmapUtils;

import java.io.File;

/**
 * Renders page images for display through the RuleEngine, so pages near the visible ones are
 * drawn first, and hands each bitmap to its listener on the main thread.
 */
public class ImageRenderQueue {
    public interface Listener {
        /**
         * @param bitmap null when the page could not be drawn
         */
        void onPageRendered(Bitmap bitmap);
    }

    private final RuleEngine mRuleEngine;
    /**
     * Bound to the main looper so that listeners can touch views.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public ImageRenderQueue(RuleEngine ruleEngine) {
        mRuleEngine = ruleEngine;
    }

    /**
     * Queues drawing the page orientation at the size (no larger than the screen's long side).
     * Preplaced ad pages are not taken from or put in the cache.
     *
     * @return the queued operation, to cancel when the image is no longer wanted
     */
    public Operation renderPage(PageOrientation pageOrientation, int width, int height, ImageCache cache, Listener listener) {
        DisplayResolution resolution = MaggioGlobals.CANVAS.getDisplayResolution();
        // Without a known display resolution, the requested size passes through unchanged.
        if (resolution != null) {
            // The long side is the larger of the portrait height and the landscape width.
            int longSide = Math.max(resolution.portraitScreenHeight, resolution.landscapeScreenWidth);
            // This only shrinks the request. With a long side of 2048, a 4096x3072 request gives a
            // scale of 0.5 and becomes 2048x1536, while a 1000x800 request keeps a scale of 1.
            float scale = Math.min(1.0f, (float) longSide / Math.max(width, height));
            // Clamps each side to at least one pixel after int truncation.
            width = Math.max(1, (int) (width * scale));
            height = Math.max(1, (int) (height * scale));
        }
        PageRenderOperation operation = new PageRenderOperation(pageOrientation, width, height, cache);
        // Runs on the operations thread. Posting moves the callback to the main thread, and the
        // cancelled check is repeated there because cancel can happen after Operation.run has
        // already checked it.
        operation.setCompletionListener((op, results) -> mMainThreadHandler.post(() -> {
            if (!op.isCancelled()) {
                // A failed operation has a null result, so the listener receives null.
                listener.onPageRendered((Bitmap) results.getResult());
            }
        }));
        mRuleEngine.addOperation(operation);
        return operation;
    }

    /**
     * Java overload for an already decoded bitmap; the native overload of the same name draws from
     * MDF files.
     */
    public static Bitmap drawBitmapScaled(Bitmap bitmap, int width, int height, boolean filter) {
        return Bitmap.createScaledBitmap(bitmap, width, height, filter);
    }

    /**
     * Draws an MDF page with the native renderer (see IssueRenderingLifecycle).
     */
    public static native Bitmap drawBitmapScaled(String mdfPath, String bitmapStorePath, String textStorePath,
                                                 String commonBitmapStorePath, int width, int height);

    private static class PageRenderOperation extends Operation {
        private final PageOrientation mPageOrientation;
        private final int mWidth;
        private final int mHeight;
        private final ImageCache mCache;

        PageRenderOperation(PageOrientation pageOrientation, int width, int height, ImageCache cache) {
            // useCache is true only for pages without an ad ID, so preplaced ad pages bypass the
            // image cache.
            super(pageOrientation.getPage().getAdID() == null);
            mPageOrientation = pageOrientation;
            mWidth = width;
            mHeight = height;
            mCache = cache;
        }

        @Override
        public OperationResults doOperation() {
            PageFileReference reference = mPageOrientation.getPageFileReference();
            // Every path in the page file reference is resolved against the issue base path.
            File basePath = getIssue().getIssueBasePath();
            Bitmap bitmap = null;
            if (reference != null && reference.getType() == PageFileReference.PageFileReferenceType.MDF) {
                // Without the native library, an MDF page leaves the bitmap null and so produces a
                // failed result.
                if (IssueRenderingLifecycle.areNativeLibrariesLoaded()) {
                    String common = getIssue().getCommonBitmapStorePath();
                    // The common bitmap store falls back to the issue base path itself when the
                    // issue names none.
                    bitmap = drawBitmapScaled(new File(basePath, reference.getMdfPath()).getAbsolutePath(),
                            new File(basePath, reference.getBitmapStorePath()).getAbsolutePath(),
                            new File(basePath, reference.getTextStorePath()).getAbsolutePath(),
                            (common != null ? new File(basePath, common) : basePath).getAbsolutePath(), mWidth, mHeight);
                }
            } else if (reference != null && reference.getFilePath() != null) {
                String path = new File(basePath, reference.getFilePath()).getAbsolutePath();
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses two bytes per pixel instead of four and has no alpha channel, which
                // halves the memory of page images.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // Cached decoding goes through the extended-format decoder; otherwise the plain
                // decoder gets a null cache.
                if (usesCache() && mCache != null) {
                    bitmap = ExtendedFormatsBitmapUtils.decodeSampledBitmapFromFile(path, mWidth, mHeight, mCache, options);
                } else {
                    bitmap = BitmapUtils.decodeSampledBitmapFromFile(path, mWidth, mHeight, null, options);
                }
            }
            if (bitmap == null) {
                // Also reached when the reference is null, or when it is neither of MDF type nor
                // has a file path.
                return new OperationResults(new Exception("No image for " + mPageOrientation));
            }
            return new OperationResults(bitmap);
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

        @Override
        public int getIntraPagePriority() {
            // Every page render has priority 0, so ordering among them comes from issue, page and
            // orientation alone.
            return 0;
        }
    }
}
