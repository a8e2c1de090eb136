/*
 * A FrameLayout whose background is one GradientDrawable, created in the constructor and
 * reconfigured in place by setGradient. Each call turns the colour variants into ints for the
 * given colour mode and sets them on the drawable. For the axial type it maps the start and end
 * layout points onto one of the drawable's fixed orientations. The view pool hands these views out
 * again, so one drawable serves many calls in turn.
 */
package fi.selbenix.maggio.library.news;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.n3k.ColorMode;
import fi.selbenix.maggio.library.n3k.DisplayColorVariants;
import fi.selbenix.maggio.library.n3k.DisplayGradientType;
import fi.selbenix.maggio.library.n3k.LayoutPoint;

import java.util.List;

public final class GradientView extends FrameLayout {
    /**
     * Owned by this view and kept as its background; setGradient edits this object instead of
     * building a new drawable.
     */
    private final GradientDrawable gradient;

    public GradientView(Context context) {
        super(context);
        gradient = new GradientDrawable();
        setBackground(gradient);
    }

    public final void setGradient(LayoutPoint startPoint,
                                  LayoutPoint endPoint,
                                  DisplayGradientType type,
                                  List<DisplayColorVariants> colors,
                                  List<Double> locations,
                                  ColorMode colorMode) {
        GradientDrawable drawable = gradient;

        // Makes the drawable's state its own, so the colour and orientation changes below do not
        // reach other drawables that share the same constant state.
        drawable.mutate();
        // One int per variant, in list order, so with three variants the first colour sits at the
        // start and the third at the end.
        int[] intColors = new int[colors.size()];
        for (int i = 0; i < intColors.length; i++) {
            intColors[i] = colors.get(i).color(colorMode);
        }

        drawable.setColors(intColors);
        // Only AXIAL is handled here; for any other type the new colours are set, but the gradient
        // type and orientation stay as the drawable already had them.
        switch (type) {
            case AXIAL: {

                drawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
                GradientDrawable.Orientation nextOrientation;

                // Pairs are tested in order and the first match wins. Several point pairs fall
                // onto one orientation, since the drawable only offers whole-box directions; for
                // example, top-left to bottom-left is drawn the same as top to bottom.
                if (News3000ViewPoolKt.isTop(startPoint) && News3000ViewPoolKt.isBottom(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
                } else if (News3000ViewPoolKt.isTopLeft(startPoint) && News3000ViewPoolKt.isBottomLeft(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
                } else if (News3000ViewPoolKt.isTopRight(startPoint) && News3000ViewPoolKt.isBottomRight(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
                } else if (News3000ViewPoolKt.isTopRight(startPoint) && News3000ViewPoolKt.isBottomLeft(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.TR_BL;
                } else if (News3000ViewPoolKt.isRight(startPoint) && News3000ViewPoolKt.isLeft(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
                } else if (News3000ViewPoolKt.isTopRight(startPoint) && News3000ViewPoolKt.isTopLeft(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
                } else if (News3000ViewPoolKt.isBottomRight(startPoint) && News3000ViewPoolKt.isBottomLeft(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.RIGHT_LEFT;
                } else if (News3000ViewPoolKt.isBottomRight(startPoint) && News3000ViewPoolKt.isTopLeft(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.BR_TL;
                } else if (News3000ViewPoolKt.isBottom(startPoint) && News3000ViewPoolKt.isTop(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.BOTTOM_TOP;
                } else if (News3000ViewPoolKt.isBottomLeft(startPoint) && News3000ViewPoolKt.isTopLeft(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.BOTTOM_TOP;
                } else if (News3000ViewPoolKt.isBottomRight(startPoint) && News3000ViewPoolKt.isTopRight(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.BOTTOM_TOP;
                } else if (News3000ViewPoolKt.isBottomLeft(startPoint) && News3000ViewPoolKt.isTopRight(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.BL_TR;
                } else if (News3000ViewPoolKt.isLeft(startPoint) && News3000ViewPoolKt.isRight(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
                } else if (News3000ViewPoolKt.isTopLeft(startPoint) && News3000ViewPoolKt.isTopRight(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
                } else if (News3000ViewPoolKt.isBottomLeft(startPoint) && News3000ViewPoolKt.isBottomRight(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.LEFT_RIGHT;
                } else if (News3000ViewPoolKt.isTopLeft(startPoint) && News3000ViewPoolKt.isBottomRight(endPoint)) {
                    nextOrientation = GradientDrawable.Orientation.TL_BR;
                } else {
                    // Any pair not listed, such as top to right, is logged and falls back to
                    // top-to-bottom so the view still shows a gradient.
                    Log.warn("Unsupported gradient start: " + startPoint + " end: " + endPoint);
                    nextOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
                }

                drawable.setOrientation(nextOrientation);

                break;
            }
        }

        // Assigns the same drawable as the background again after the edits above.
        setBackground(gradient);
    }
}
