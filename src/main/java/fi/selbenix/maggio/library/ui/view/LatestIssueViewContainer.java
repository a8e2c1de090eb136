/*
 * Stacks a LatestIssueView above a header view, with 14 dp between them and 5 dp of extra height
 * below. onMeasure lets the base class set the width, converts it to dp and picks one of three
 * measuring paths. Each path measures both children at an unspecified height and sums their
 * heights. The latest issue view gets the full width, half of it or 35 percent of it, while the
 * header always gets the full width; onLayout then places both from the top-left corner.
 */
package fi.selbenix.maggio.library.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fi.selbenix.common.Helpers;

/**
 * Manages the layout of {@link fi.selbenix.maggio.library.ui.view.LatestIssueView} and whatever comes after it.
 */
@SuppressLint("ViewConstructor")
public final class LatestIssueViewContainer extends ViewGroup {
    private final LatestIssueView latestIssueView;
    private final View previousIssuesTitleHeader;

    /**
     * Gates the wide and super-wide paths in onMeasure; while it is false, every width is measured
     * with the compact path.
     */
    private boolean showHeadlines;

    public LatestIssueViewContainer(Context context, LatestIssueView latestIssueView, View previousIssuesTitleHeader) {
        super(context);

        this.latestIssueView = latestIssueView;
        this.previousIssuesTitleHeader = previousIssuesTitleHeader;

        addView(latestIssueView);
        addView(previousIssuesTitleHeader);
    }

    /**
     * The three width checks split dp widths at 600 and 900: exactly 600 dp counts as compact and
     * exactly 900 dp as super-wide, so every width matches one check only; 750 dp, for example, is
     * wide.
     */
    private boolean isCompact(int width) {
        float widthInDp = Helpers.convertPixelsToDp(getContext(), width);
        return widthInDp <= 600.0F;
    }

    private boolean isWide(int width) {
        float widthInDp = Helpers.convertPixelsToDp(getContext(), width);
        return widthInDp > 600.0F && widthInDp < 900.0F;
    }

    private boolean isSuperWide(int width) {
        float widthInDp = Helpers.convertPixelsToDp(getContext(), width);
        return widthInDp >= 900.0F;
    }

    private void onMeasureCompact() {
        final int space = (int) Helpers.convertDpToPixels(getContext(), 14.0F);
        final int bottomMargin = (int) Helpers.convertDpToPixels(getContext(), 5.0F);

        final int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        latestIssueView.measure(widthSpec, heightSpec);
        previousIssuesTitleHeader.measure(widthSpec, heightSpec);

        int width = getMeasuredWidth();
        // The 5 dp bottom margin exists only in this height; onLayout places nothing there, so it
        // stays empty below the header.
        int height = latestIssueView.getMeasuredHeight() + previousIssuesTitleHeader.getMeasuredHeight() + space + bottomMargin;
        setMeasuredDimension(width, height);
    }

    private void onMeasureWide() {
        final int space = (int) Helpers.convertDpToPixels(getContext(), 14.0F);
        final int bottomMargin = (int) Helpers.convertDpToPixels(getContext(), 5.0F);

        final int wideSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        // The latest issue view gets half the width, truncated: a 1500 px container gives it 750
        // px, while the header keeps 1500 px.
        latestIssueView.measure(
                MeasureSpec.makeMeasureSpec((int) (getMeasuredWidth() * 0.5),
                        MeasureSpec.EXACTLY),
                heightSpec);
        previousIssuesTitleHeader.measure(wideSpec, heightSpec);

        int width = getMeasuredWidth();
        int height = latestIssueView.getMeasuredHeight() + previousIssuesTitleHeader.getMeasuredHeight() + space + bottomMargin;
        setMeasuredDimension(width, height);
    }

    private void onMeasureSuperWide() {
        final int space = (int) Helpers.convertDpToPixels(getContext(), 14.0F);
        final int bottomMargin = (int) Helpers.convertDpToPixels(getContext(), 5.0F);

        final int wideSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        latestIssueView.measure(
                MeasureSpec.makeMeasureSpec((int) (getMeasuredWidth() * 0.35),
                        MeasureSpec.EXACTLY),
                heightSpec);
        previousIssuesTitleHeader.measure(wideSpec, heightSpec);

        int width = getMeasuredWidth();
        int height = latestIssueView.getMeasuredHeight() + previousIssuesTitleHeader.getMeasuredHeight() + space + bottomMargin;
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        // Must equal the 14 dp gap added when measuring, or the header would sit out of step with
        // the measured height.
        final int space = (int) Helpers.convertDpToPixels(getContext(), 14.0F);

        int currentY = 0;

        // Coordinates start at the container's left edge, so when the latest issue view is
        // narrower than the container, the space to its right stays empty.
        latestIssueView.layout(
                0,
                currentY,
                latestIssueView.getMeasuredWidth(),
                currentY + latestIssueView.getMeasuredHeight());
        currentY += latestIssueView.getMeasuredHeight();

        currentY += space;

        previousIssuesTitleHeader.layout(
                0,
                currentY,
                previousIssuesTitleHeader.getMeasuredWidth(),
                currentY + previousIssuesTitleHeader.getMeasuredHeight());
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so that getMeasuredWidth holds a width from the incoming spec before the
        // branches and the measuring paths read it; the chosen path then replaces the height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (isCompact(getMeasuredWidth())) {
            // The padding flag is set before the child is measured, so that its measurement
            // already uses it. It is on in the compact layouts and off when the latest issue view
            // takes only part of the width.
            latestIssueView.setUseInternalPaddingInPortraitMode(true);
            onMeasureCompact();
        } else if (isWide(getMeasuredWidth()) && showHeadlines) {
            latestIssueView.setUseInternalPaddingInPortraitMode(false);
            onMeasureWide();
        } else if (isSuperWide(getMeasuredWidth()) && showHeadlines) {
            latestIssueView.setUseInternalPaddingInPortraitMode(false);
            onMeasureSuperWide();
        } else {
            latestIssueView.setUseInternalPaddingInPortraitMode(true);
            onMeasureCompact();
        }
    }

    public LatestIssueView getLatestIssueView() {
        return latestIssueView;
    }
}
