/*
 * Builds one child view per page at construction: an AdView for a slot ad flight or a loaded
 * preplaced ad, otherwise an ImageView. Alongside it keeps parallel per-page lists of views,
 * render operations, frames, content data and puzzles, all indexed like the spread's pages. Each
 * layout pass computes the page frames, requests a new render only when a frame changed, and
 * updates crossword layout. Taps are mapped from view pixels into page units and tested against
 * link areas. didAppear and didDisappear pass visibility on to the ads and puzzles, and recycle
 * cancels pending renders and releases the puzzles and ad views.
 */
package fi.selbenix.maggio.reader.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fi.selbenix.ads.Ad;
import fi.selbenix.ads.AdView;
import fi.selbenix.common.Orientation;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.crosswords.PageViewPuzzlesManager;
import fi.selbenix.maggio.reader.model.ContentData;
import fi.selbenix.maggio.reader.model.ContentDataLink;
import fi.selbenix.maggio.reader.model.ContentDataParser;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.view.PageViewModel;
import fi.selbenix.maggio.reader.model.view.SpreadViewModel;
import fi.selbenix.maggio.reader.rendering.Operation;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Shows the pages of one spread side by side, fitted and centered: page images drawn through the
 * ImageRenderQueue, an ad view for a slot ad page or a loaded preplaced ad, tappable links from the pages' content data,
 * and crosswords over the pages as auxiliary views.
 */
@SuppressLint("ViewConstructor")
public class SpreadView extends ViewGroup {
    public interface Listener {
        void onLinkClicked(URL url);

        void onUserDidStartFillingCrossword(PageViewModel page);
    }

    private final SpreadViewModel mSpread;
    private final Orientation mOrientation;
    private final List<PageViewModel> mPages;
    /**
     * These per-page lists share indexes with mPages. The constructor adds one entry to each list
     * per page, null or empty where nothing exists yet, so the later set calls by index stay in
     * range.
     */
    private final List<View> mPageViews = new ArrayList<>();
    private final List<ContentData> mContentData = new ArrayList<>();
    private final List<PageViewPuzzlesManager> mPuzzles = new ArrayList<>();
    /**
     * Latest render request per page, kept so that a newer request or recycle can cancel it.
     */
    private final List<Operation> mRenderOperations = new ArrayList<>();
    private final List<AuxiliaryView> mAuxiliaryViews = new ArrayList<>();
    /**
     * Last laid-out frame per page. Each starts as an empty Rect, so the first non-empty layout
     * differs from it and triggers a render.
     */
    private final List<Rect> mFrames = new ArrayList<>();
    private final GestureDetector mGestureDetector;
    private final Listener mListener;

    /**
     * @param orientation the device orientation; a spread with a forced orientation uses that
     */
    public SpreadView(Context context, SpreadViewModel spread, Orientation orientation, boolean enableCrosswords,
                      Listener listener) {
        super(context);
        mSpread = spread;
        // A forced orientation replaces the device orientation for every later lookup of
        // renditions, frames and content data.
        mOrientation = spread.hasForcedPageOrientation() ? spread.getForcedPageOrientation() : orientation;
        mPages = spread.getPages();
        mListener = listener;
        for (PageViewModel page : mPages) {
            View pageView;
            // Only pages with an ad ID ask the ad manager. A null result means the ad is not
            // loaded, and the page then falls through to the image branch unless it has a slot ad
            // flight.
            Ad preplacedAd = page.getAdID() != null
                    ? Maggio.getInstance().getAdManager().loadedAd(page.getAdID(), page.getIssue().getAdsContainerPath()) : null;
            // A slot ad flight takes precedence over a preplaced ad. Both become AdViews and never
            // get a page image, since render only handles ImageViews.
            if (page.getSlotAdFlight() != null) {
                AdView adView = new AdView(context);
                adView.configure(page.getSlotAdFlight(), null);
                pageView = adView;
            } else if (preplacedAd != null) {
                AdView adView = new AdView(context);
                adView.configure(preplacedAd, ad -> { });
                pageView = adView;
            } else {
                ImageView imageView = new ImageView(context);
                // FIT_XY stretches the bitmap to the frame, which already has the page's aspect
                // ratio from frameForPage and is the size the image is rendered at.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                pageView = imageView;
            }
            mPageViews.add(pageView);
            addView(pageView);
            mRenderOperations.add(null);
            mFrames.add(new Rect());
            mContentData.add(null);
            mPuzzles.add(null);
        }
        for (int i = 0; i < mPages.size(); i++) {
            // Content data loads only after every page's list entries exist, because it sets them
            // by index.
            loadContentData(i, enableCrosswords);
        }
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown lets the detector follow the rest of the gesture and
                // report the single tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return onTap(e.getX(), e.getY());
            }
        });
    }

    private void loadContentData(int index, boolean enableCrosswords) {
        PageViewModel page = mPages.get(index);
        PageOrientation pageOrientation = page.getPageOrientation(mOrientation);
        // Ad pages and renditions without a content data path get no links or crosswords, and
        // their entries stay null.
        if (page.isAdPage() || pageOrientation == null || pageOrientation.getPageFileReference() == null
                || pageOrientation.getPageFileReference().getContentDataPath() == null) {
            return;
        }
        File basePath = page.getIssue().getIssueBasePath();
        // Parsed on the thread that builds the view, during construction.
        ContentData contentData = ContentDataParser.parse(new File(basePath, pageOrientation.getPageFileReference().getContentDataPath()));
        mContentData.set(index, contentData);
        if (enableCrosswords && contentData != null && contentData.getCrosswords() != null) {
            // Crossword state goes in a crosswords folder under the issue base path, which is
            // created if missing.
            File storage = new File(basePath, "crosswords");
            storage.mkdirs();
            mPuzzles.set(index, new PageViewPuzzlesManager(this, page.getGuid(),
                    contentData.getCrosswords(), getResources().getDisplayMetrics().density, storage.getAbsolutePath(),
                    () -> {
                        // Returns Unit because the puzzles manager takes a Kotlin function.
                        mListener.onUserDidStartFillingCrossword(page);
                        return Unit.INSTANCE;
                    }));
        }
    }

    // Auxiliary views

    public void addAuxiliaryView(AuxiliaryView auxiliaryView) {
        mAuxiliaryViews.add(auxiliaryView);
        addView(auxiliaryView.getView());
    }

    public void removeAuxiliaryView(View view) {
        // Looks the wrapper up by view identity, so a view that was never added is ignored.
        AuxiliaryView auxiliaryView = getAuxiliaryView(view);
        if (auxiliaryView != null) {
            mAuxiliaryViews.remove(auxiliaryView);
            removeView(view);
        }
    }

    public AuxiliaryView getAuxiliaryView(View view) {
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            if (auxiliaryView.getView() == view) {
                return auxiliaryView;
            }
        }
        return null;
    }

    // Layout and drawing

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers, whatever the spec mode, so the view fills its
        // slot.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Size viewSize = new Size(r - l, b - t);
        for (int i = 0; i < mPages.size(); i++) {
            PageViewModel page = mPages.get(i);
            // A slot ad fills the whole view; other pages get fitted, centered frames with all
            // pages of the spread side by side. For a 1000x700 view with two pages of aspect 0.7,
            // the scale is min(1000/1.4, 700) = 700, so the left page spans x 10 to 500 and the
            // right page 500 to 990.
            Rect frame = page.getSlotAdFlight() != null ? new Rect(0, 0, r - l, b - t)
                    : mSpread.frameForPage(page, viewSize, mOrientation, true, true, true, false);
            View pageView = mPageViews.get(i);
            // Children are measured exactly at their frames so that their sizes match the bounds
            // they are laid out in.
            pageView.measure(MeasureSpec.makeMeasureSpec(frame.width(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(frame.height(), MeasureSpec.EXACTLY));
            pageView.layout(frame.left, frame.top, frame.right, frame.bottom);
            // Renders only when a frame changed, so repeated layouts at the same size don't
            // restart decoding.
            if (!frame.equals(mFrames.get(i))) {
                mFrames.set(i, frame);
                render(i);
            }
            PageViewPuzzlesManager puzzles = mPuzzles.get(i);
            if (puzzles != null) {
                // Crosswords get the page size in page units together with the frame's pixel
                // position and size.
                puzzles.updateLayout(page.getPageOrientation(mOrientation).getPageSize(), frame.top, frame.left, frame.width(), frame.height());
            }
        }
        for (AuxiliaryView auxiliaryView : mAuxiliaryViews) {
            View view = auxiliaryView.getView();
            // Auxiliary views are measured and laid out at their current bounds, so layout leaves
            // them where they are; their placement comes from AuxiliaryView's scale and
            // translation.
            view.measure(MeasureSpec.makeMeasureSpec(view.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(view.getHeight(), MeasureSpec.EXACTLY));
            view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        }
    }

    /**
     * Asks for the page image at the size of its frame.
     */
    private void render(int index) {
        PageViewModel page = mPages.get(index);
        Rect frame = mFrames.get(index);
        // AdViews draw themselves, and an empty frame would ask for an image with no area.
        if (!(mPageViews.get(index) instanceof ImageView) || frame.isEmpty()) {
            return;
        }
        PageOrientation pageOrientation = pageOrientationWithImage(page);
        if (pageOrientation == null) {
            return;
        }
        // Cancelling the older request keeps a stale, differently sized bitmap from replacing the
        // new one, provided the cancel comes before its callback checks.
        Operation previous = mRenderOperations.get(index);
        if (previous != null) {
            previous.cancel();
        }
        ImageView imageView = (ImageView) mPageViews.get(index);
        // imageView::setImageBitmap receives null when rendering fails, which clears the image.
        mRenderOperations.set(index, Maggio.getInstance().getImageRenderQueue().renderPage(pageOrientation, frame.width(),
                frame.height(), Maggio.getInstance().getImageCache(ImageCacheManager.TYPE_PAGES), imageView::setImageBitmap));
    }

    /**
     * The page's rendition for the orientation, else the other one when only that has an image
     * (an ad page's screen-sized landscape side has none).
     */
    private PageOrientation pageOrientationWithImage(PageViewModel page) {
        // Tries the view's orientation first, then portrait, then landscape; the view's own
        // orientation may be tried twice, which gives the same answer.
        for (Orientation orientation : new Orientation[]{mOrientation, Orientation.PORTRAIT, Orientation.LANDSCAPE}) {
            PageOrientation pageOrientation = page.getPageOrientation(orientation);
            PageFileReference reference = pageOrientation != null ? pageOrientation.getPageFileReference() : null;
            // A rendition counts only if it has an image file path or an MDF path.
            if (reference != null && (reference.getFilePath() != null || reference.getMdfPath() != null)) {
                return pageOrientation;
            }
        }
        return null;
    }

    // Touch

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * A tap on a link area of a page opens the link.
     */
    private boolean onTap(float x, float y) {
        for (int i = 0; i < mPages.size(); i++) {
            Rect frame = mFrames.get(i);
            ContentData contentData = mContentData.get(i);
            // Skips pages without links and pages whose frame does not contain the tap; the casts
            // truncate the tap to whole pixels.
            if (contentData == null || contentData.getLinks() == null || !frame.contains((int) x, (int) y)) {
                continue;
            }
            // Converts view pixels to page units. With a page width of 600, a frame from x 10 to
            // 500 (490 wide) and a tap at x 255, pageX is (255 - 10) * 600 / 490 = 300, the middle
            // of the page.
            Size pageSize = mPages.get(i).getPageOrientation(mOrientation).getPageSize();
            float pageX = (x - frame.left) * pageSize.width / frame.width();
            float pageY = (y - frame.top) * pageSize.height / frame.height();
            for (ContentDataLink link : contentData.getLinks()) {
                // The first matching link in list order wins and consumes the tap; a tap that hits
                // no link returns false.
                if (link.getArea() != null && link.getArea().contains(pageX, pageY)) {
                    mListener.onLinkClicked(link.getURL());
                    return true;
                }
            }
        }
        return false;
    }

    // Appearing

    public SpreadViewModel getSpread() {
        return mSpread;
    }

    public void didAppear() {
        for (int i = 0; i < mPages.size(); i++) {
            // Only ad views and crosswords react to appearing; image pages need nothing.
            if (mPageViews.get(i) instanceof AdView) {
                ((AdView) mPageViews.get(i)).didAppear();
            }
            if (mPuzzles.get(i) != null) {
                mPuzzles.get(i).puzzlesDidAppear();
            }
        }
    }

    /**
     * Only ad views are told; there is no disappear call for crosswords.
     */
    public void didDisappear() {
        for (View pageView : mPageViews) {
            if (pageView instanceof AdView) {
                ((AdView) pageView).didDisappear();
            }
        }
    }

    /**
     * Stops rendering and releases the crosswords and ads once the view is no longer shown.
     */
    public void recycle() {
        // Cancelled operations drop their results, so renders that finish later are not delivered.
        for (Operation operation : mRenderOperations) {
            if (operation != null) {
                operation.cancel();
            }
        }
        for (PageViewPuzzlesManager puzzles : mPuzzles) {
            if (puzzles != null) {
                puzzles.invalidate();
            }
        }
        // Ad views are disposed here, after any rendering has been cancelled and the puzzles
        // invalidated.
        for (View pageView : mPageViews) {
            if (pageView instanceof AdView) {
                ((AdView) pageView).dispose();
            }
        }
    }
}
