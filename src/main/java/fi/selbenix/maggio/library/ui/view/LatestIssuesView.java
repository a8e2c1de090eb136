/*
 * Shows catalog entries as a grid of inflated cover cards, each with the entry name under its
 * cover. setIssues rebuilds the cards and a holder map keyed by UUID. onMeasure reads the display
 * size, picks a column count from the layout priority, and computes one cover size per entry for
 * this orientation and for the other one. onLayout places the cards row by row, centres a short
 * row under CENTER_HORIZONTAL gravity, and asks ImageLoading for covers whose bitmap width does
 * not match their slot.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IntDef;
import androidx.core.app.ActivityCompat;

import fi.selbenix.common.IntSize;
import fi.selbenix.editions.internal.catalog.CatalogEntry;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.ImageLoading;
import fi.selbenix.maggio.library.ui.IssueViewHolder;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LatestIssuesView extends ViewGroup implements View.OnClickListener, IssueViewHolderProvider {
    /**
     * Height reserved under each cover for its title, scaled by density: at density 3.0 this is 69
     * px.
     */
    private static final int SPACE_FOR_TITLE_DP = 23;

    /**
     * Breakpoints in dp shared by the column rules: below 450, below 800, below 1100, and 1100 or
     * more.
     */
    private static final int WIDTH_DP_LOW = 450;
    private static final int WIDTH_DP_MEDIUM = 800;
    private static final int WIDTH_DP_HIGH = 1100;

    private final Map<UUID, IssueViewHolder> mIssueViewHolders = new HashMap<>();

    public static final int FILL_WIDTH = 0;
    public static final int REDUCED_HEIGHT = 1;
    public static final int FILL_WIDTH_EXTRA_HEIGHT = 2;
    public static final int LESS_REDUCED_HEIGHT = 3;
    private static final float NARROW_ASPECT_RATIO_LIMIT = 1.4f;

    @IntDef({ FILL_WIDTH, REDUCED_HEIGHT, FILL_WIDTH_EXTRA_HEIGHT, LESS_REDUCED_HEIGHT })
    @Retention(RetentionPolicy.SOURCE)
    public @interface LayoutPriority {}

    private int mGravity = Gravity.CENTER_HORIZONTAL;
    private @LayoutPriority int mLayoutPriority = FILL_WIDTH;

    /**
     * Screen resolution in each orientation, read once. The column rules receive one of them as
     * the cover size, and its shape decides between the landscape and portrait rules.
     */
    private final IntSize mPortraitSize;
    private final IntSize mLandscapeSize;

    private Listener mListener;

    private List<CatalogEntry> mIssues;
    private LayoutInflater mInflater;

    private int mColumnCount;
    private int mRowCount;
    /**
     * One size per entry, in entry order, for the current orientation, and the sizes the same
     * entries would get in the other orientation; the second list is only passed to the image
     * loader.
     */
    private List<IntSize> mCoverSizes;
    private List<IntSize> mAlternateCoverSizes;
    private List<View> mIssueViews;

    private int mIssuesTitleColor = ActivityCompat.getColor(getContext(), R.color.m_card_issue_text_title);

    public LatestIssuesView(Context context) {
        this(context, null);
    }

    public LatestIssuesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(getContext());

        DisplayResolution resolution = ImageLoading.displayResolution(context);
        mPortraitSize = new IntSize(resolution.portraitScreenWidth, resolution.portraitScreenHeight);
        mLandscapeSize = new IntSize(resolution.landscapeScreenWidth, resolution.landscapeScreenHeight);
    }

    private static int calculateNumColumnsForEffectiveWidth(int effectiveWidthInDp, @LayoutPriority int layoutHint, IntSize coverSize) {
        switch (layoutHint) {
            case REDUCED_HEIGHT:
                return calculateNumColumnsForReducedHeightMode(effectiveWidthInDp);

            case FILL_WIDTH:
                return calculateNumColumnsForFillWidthMode(effectiveWidthInDp);

            case FILL_WIDTH_EXTRA_HEIGHT:
                return calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidthInDp, coverSize);

            case LESS_REDUCED_HEIGHT:
                return calculateNumColumnsForLessReducedHeightMode(effectiveWidthInDp, coverSize);

            default:
                throw new IllegalStateException("Unsuported LayoutPriority");
        }
    }

    private static int calculateNumColumnsForFillWidthMode(int effectiveWidthInDp) {
        // Fill-width rule: 2, 3, 4 or 5 columns across the breakpoints, so 296 dp gives 2 and 576
        // dp gives 3.
        return effectiveWidthInDp < WIDTH_DP_LOW ? 2 : (effectiveWidthInDp < WIDTH_DP_MEDIUM ? 3 : (effectiveWidthInDp < WIDTH_DP_HIGH ? 4 : 5));
    }

    /**
     * A square cover size takes the portrait branch, because the check needs width strictly
     * greater than height.
     */
    private static int calculateNumColumnsForFillWidthModeExtraHeight(int effectiveWidthInDp, IntSize coverSize) {
        if (coverSize == null || effectiveWidthInDp < WIDTH_DP_LOW) {
            return calculateNumColumnsForFillWidthMode(effectiveWidthInDp);
        } else {
            // Landscape displays use the fill width columns, portrait displays get two.
            return coverSize.width > coverSize.height ? calculateNumColumnsForFillWidthMode(effectiveWidthInDp) : 2;
        }
    }

    private static int calculateNumColumnsForReducedHeightMode(int effectiveWidthInDp) {
        return effectiveWidthInDp < WIDTH_DP_LOW ? 3 : ((effectiveWidthInDp < WIDTH_DP_MEDIUM ? 5 : (effectiveWidthInDp < WIDTH_DP_HIGH ? 6 : 7)));
    }

    /**
     * With a portrait cover size at 450 dp or more, the height-to-width ratio decides: 1080 by
     * 1920 gives 1.78, above 1.4, so 3 columns; 1200 by 1600 gives 1.33, so 5.
     */
    private static int calculateNumColumnsForLessReducedHeightMode(int effectiveWidthInDp, IntSize coverSize) {
        if (coverSize == null || effectiveWidthInDp < WIDTH_DP_LOW) {
            return calculateNumColumnsForReducedHeightMode(effectiveWidthInDp);
        } else {
            // Landscape displays use the reduced height columns; portrait displays get 3 when narrow, otherwise 5.
            return coverSize.width > coverSize.height ? calculateNumColumnsForReducedHeightMode(effectiveWidthInDp)
                    : ((float)coverSize.height / coverSize.width) > NARROW_ASPECT_RATIO_LIMIT ? 3 : 5;
        }
    }

    /**
     * The width loses one spacing per gap between columns. Every cover is scaled to a common
     * height, and each row splits its width among its covers in proportion to their widths at that
     * height; each height then follows from the cover's own aspect ratio, rounded up.
     */
    private static List<IntSize> calculateCoverSizes(int width, int columnCount, int rowCount, List<CatalogEntry> items,
                                                    Context context) {
        if (items == null) {
            return new ArrayList<>();
        }

        List<IntSize> coverSizes = new ArrayList<>(items.size());

        int extraSpace = (int)context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);

        width -= (columnCount - 1) * extraSpace;

        int wantedCellWidth = (int)((float)width / columnCount);
        int wantedHeight = 0;
        for (CatalogEntry entry : items) {
            // The tallest shape at cell width sets the common height: with a 436 px cell, an 800
            // by 1000 cover reaches 545 and a square one 436, so 545 is used.
            wantedHeight = Math.max(wantedHeight, (int)Math.floor((float)(entry.getCoverImageSize().height * wantedCellWidth) / entry.getCoverImageSize().width));
        }

        for (int row = 0; row < rowCount; row++) {
            int totalDesignedWidth = 0;
            int elementsInThisRow = 0;
            for (int col = 0; col < columnCount; col++) {
                int position = col + row * columnCount;
                if (position >= items.size()) {
                    break;
                }
                CatalogEntry entry = items.get(position);
                totalDesignedWidth += (int)((float)(entry.getCoverImageSize().width * wantedHeight) / entry.getCoverImageSize().height);
                elementsInThisRow++;
            }

            // Each empty slot in a short final row keeps a full cell width, so its covers are not
            // stretched: with two 436 px cells and one cover, 436 px remain for it.
            int includedFillers = columnCount - elementsInThisRow;
            int availableWidth = width - includedFillers * wantedCellWidth;
            for (int col = 0; col < columnCount; col++) {
                int position = col + row * columnCount;

                if (position >= items.size()) {
                    break;
                }

                CatalogEntry entry = items.get(position);
                // Example for 872 px, 2 columns and height 545: widths of 436 and 545 give a total
                // of 981, so the covers become ceil(436/981*872)=388 and ceil(545/981*872)=485 px
                // wide, and both are 485 px tall.
                int resizedWidth = (int)Math.ceil(
                        (float)(int)((float)(entry.getCoverImageSize().width * wantedHeight) / entry.getCoverImageSize().height) / totalDesignedWidth * availableWidth);
                int resizedHeight = (int)Math.ceil((float)resizedWidth * entry.getCoverImageSize().height / entry.getCoverImageSize().width);
                coverSizes.add(new IntSize(resizedWidth, resizedHeight));
            }
        }

        return coverSizes;
    }

    /**
     * Adds each row's first cover height plus the title space, then twice the spacing per gap
     * between rows. onLayout advances y by the same amounts.
     */
    private static int calculateTotalHeight(int rowCount, int columnCount, List<IntSize> coverSizes, Context context) {
        int extraSpace = (int)context.getResources().getDimension(R.dimen.m_latest_issues_views_spacing);
        int spaceForTitles = (int)(SPACE_FOR_TITLE_DP * context.getResources().getDisplayMetrics().density);

        int totalHeight = 0;
        for (int row = 0; row < rowCount; row++) {
            IntSize referenceSize = coverSizes.get(row * columnCount);
            totalHeight += referenceSize.height + spaceForTitles;
        }

        return totalHeight + extraSpace * (rowCount - 1) * 2;
    }

    /**
     * A bitmap drawable counts as loaded only when its width equals the slot width, so a resized
     * slot triggers a reload. Any other non-null drawable always counts as loaded.
     */
    private boolean coverIsLoaded(ImageView coverImage, int expectedWidth) {
        Drawable drawable = coverImage.getDrawable();
        boolean hasImage = drawable != null;
        if (hasImage && drawable instanceof BitmapDrawable) {
            Bitmap loadedImage = ((BitmapDrawable)drawable).getBitmap();
            hasImage = loadedImage != null && loadedImage.getWidth() == expectedWidth;
        }
        return hasImage;
    }

    /**
     * Cards are inflated unattached and added in entry order. The tag set below is the entry's
     * index in mIssues, which onClick reads back.
     */
    private void createViews() {
        if (mIssues == null || mIssues.size() == 0) {
            return;
        }

        int count = mIssues.size();
        mIssueViews = new ArrayList<>();

        for (int i = 0; i < count; i++) {
            CatalogEntry entry = mIssues.get(i);

            // Since the layout view doesn't specify the index of the clicked editionView,
            // we use the tag for that.
            if (entry != null) {
                View editionView = mInflater.inflate(R.layout.m_issue_view, this, false);

                TextView nameView = (TextView)editionView.findViewById(R.id.m_name);
                nameView.setText(entry.getName());
                nameView.setTextColor(mIssuesTitleColor);

                mIssueViews.add(editionView);
                addView(editionView);
                mIssueViewHolders.put(entry.getUuid(), new IssueViewHolder(editionView));

                editionView.setTag(i);
                editionView.setClickable(true);
                editionView.setOnClickListener(this);
            }
        }
    }

    @Override
    public IssueViewHolder getIssueViewHolder(UUID uuid) {
        if (mIssues == null) {
            return null;
        } else {
            return mIssueViewHolders.get(uuid);
        }
    }

    @Override
    public void onClick(View view) {
        // Reports the tagged entry with the card's cover ImageView as the shared element; the
        // click is dropped when no listener or list is set.
        int index = (int)view.getTag();

        if ((mListener != null) && (mIssues != null)) {
            mListener.onIssueClicked(mIssues.get(index), view.findViewById(R.id.m_image));
        }
    }

    @Override
    public void onLayout(boolean changed, int lParam, int tParam, int rParam, int bParam) {
        if ((mIssueViews == null) || (mIssueViews.size() == 0) || (mColumnCount == 0) || (mRowCount == 0)) {
            return;
        }

        final int width = rParam - lParam;
        int x;
        int y = 0;

        final int extraSpace = (int)getContext().getResources().getDimension(R.dimen.m_latest_issues_views_spacing);

        int spaceForTitles = (int)(SPACE_FOR_TITLE_DP * getContext().getResources().getDisplayMetrics().density);

        for (int row = 0; row < mRowCount; row++) {
            x = 0;

            // Number of cards in this row; 7 cards in 3 columns leave 1 on the third row.
            int currentColumnCount = Math.min(mIssueViews.size() - mColumnCount * row, mColumnCount);
            boolean needsDistributing = mGravity == Gravity.CENTER_HORIZONTAL && currentColumnCount < mColumnCount;
            int scaleWidth = 0, spareWidth = 0;

            if (needsDistributing) {
                int totalDesignedWidth = 0;
                for (int col = mColumnCount * row; col < mColumnCount * row + currentColumnCount; col++) {
                    totalDesignedWidth += mCoverSizes.get(col).width;
                }

                int totalSpaceLeft = width - (totalDesignedWidth + extraSpace * (currentColumnCount - 1));
                // With several covers, the gap is the smaller of their average width and the
                // leftover space split into one more part than there are covers. A lone cover
                // keeps a zero gap and starts at half the leftover: a 290 px cover in an 888 px
                // row starts at 299.
                if (currentColumnCount > 1) {
                    float idealFillWidth = (float)totalDesignedWidth / currentColumnCount;
                    float currentFillWidth = (float)totalSpaceLeft / (currentColumnCount + 1);

                    scaleWidth = (int)Math.min(idealFillWidth, currentFillWidth);
                }

                spareWidth = totalSpaceLeft - scaleWidth;
                x = spareWidth / 2;
            }

            for (int col = 0; col < mColumnCount; col++) {
                final int position = col + row * mColumnCount;
                if (position >= mIssueViews.size()) {
                    break;
                }

                // If the gravity is not used, spare width will always be zero
                final IntSize menuCoverSize = mCoverSizes.get(position);
                final IntSize alternateCoverSize = mAlternateCoverSizes.get(position);
                final View editionView = mIssueViews.get(position);

                ImageView imageView = (ImageView)editionView.findViewById(R.id.m_image);
                ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                layoutParams.width = menuCoverSize.width;
                layoutParams.height = menuCoverSize.height;
                imageView.setLayoutParams(layoutParams);

                // The image size is forced through its layout params before the card is measured
                // and laid out at the cover size plus the title space.
                editionView.measure(menuCoverSize.width, menuCoverSize.height + spaceForTitles);

                editionView.layout(x, y, x + menuCoverSize.width, y + menuCoverSize.height + spaceForTitles);

                // Distributed rows use the scaled gap instead of the regular spacing.
                x += (menuCoverSize.width + (needsDistributing ? scaleWidth : extraSpace));

                CatalogEntry entry = mIssues.get(position);

                if (!coverIsLoaded(imageView, menuCoverSize.width)) {
                    ImageLoading.loadCoverImages(menuCoverSize, alternateCoverSize,
                            ImageLoading.maximumSizeForCoverThumbnail(getContext(), entry.getCoverImageSize()),
                            entry.getCoverImageUrl(), imageView);
                }
            }

            y += mCoverSizes.get(mColumnCount * row).height;
            y += spaceForTitles;
            y += extraSpace * 2;
        }
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        final int width = MeasureSpec.getSize(widthSpec);
        final int height = MeasureSpec.getSize(heightSpec);
        final int mode = MeasureSpec.getMode(heightSpec);

        if ((mIssues == null) || (mIssueViews == null) || (mIssueViews.size() == 0)) {
            setMeasuredDimension(width, 0);
            return;
        }

        // With a bounded height, all cards go on one row at the given size, and the cover sizes
        // stay as the last unspecified pass left them.
        if (mode != MeasureSpec.UNSPECIFIED) {
            mColumnCount = mIssues.size();
            mRowCount = 1;
            setMeasuredDimension(width, height);
            return;
        }

        IntSize orientation = ImageLoading.displaySize(getContext());
        final int margin = (int)getContext().getResources().getDimension(R.dimen.m_activity_horizontal_margin);
        // Sizes come from the display, not from widthSpec. For a 1080 by 1920 px portrait display
        // at density 3 with 48 px margins, currentWidth is 888 px (296 dp, 2 fill-width columns)
        // and effectiveWidth is 1728 px (576 dp, 3 columns).
        final int desiredDimension = Math.max(orientation.width, orientation.height) - margin * 4;
        final int otherDimension = Math.min(orientation.width, orientation.height) - margin * 4;
        final boolean inPortrait = orientation.width < orientation.height;
        final int effectiveWidth = inPortrait ? desiredDimension : otherDimension;

        final int currentWidth = inPortrait ? otherDimension : desiredDimension;
        final int currentWidthInDp = (int)(currentWidth / getContext().getResources().getDisplayMetrics().density);

        final IntSize coverSize = (inPortrait ? mPortraitSize : mLandscapeSize);
        mColumnCount = calculateNumColumnsForEffectiveWidth(currentWidthInDp, mLayoutPriority, coverSize);
        // Rows round up: 7 entries in 2 columns give 4 rows.
        mRowCount = (int)Math.ceil((float)mIssues.size() / mColumnCount);
        mCoverSizes = calculateCoverSizes(currentWidth, mColumnCount, mRowCount, mIssues, getContext());

        final int alternateWidthInDp = (int)(effectiveWidth / getContext().getResources().getDisplayMetrics().density);
        final IntSize alternateCoverSize = (inPortrait ? mLandscapeSize : mPortraitSize);
        int alternateColumnCount = calculateNumColumnsForEffectiveWidth(alternateWidthInDp, mLayoutPriority, alternateCoverSize);
        int alternateRowCount = (int)Math.ceil((float)mIssues.size() / alternateColumnCount);
        mAlternateCoverSizes = calculateCoverSizes(effectiveWidth, alternateColumnCount, alternateRowCount, mIssues, getContext());

        final int totalHeight = calculateTotalHeight(mRowCount, mColumnCount, mCoverSizes, getContext());
        setMeasuredDimension(width, totalHeight);
    }

    // With Gravity.CENTER_HORIZONTAL, rows that are not full are centered.
    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    public void setIssues(List<CatalogEntry> issues) {
        mIssues = issues;

        // Holders are cleared and old cards removed before createViews adds new ones, so no card
        // from the previous list remains.
        mIssueViewHolders.clear();
        removeAllViews();
        createViews();

        requestLayout();
    }

    public void setIssuesTitleColor(int color) {
        // Existing titles keep their color; the new one is applied to cards that a later setIssues
        // call creates.
        mIssuesTitleColor = color;
        invalidate();
    }

    public void setLayoutPriority(@LayoutPriority int layoutPriority) {
        mLayoutPriority = layoutPriority;
        requestLayout();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public interface Listener {
        void onIssueClicked(CatalogEntry entry, View sharedElement);
    }
}
