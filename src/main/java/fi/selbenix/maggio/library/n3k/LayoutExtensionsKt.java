/*
 * Reads and writes an Android view's position and size through FrameLayout layout params, using
 * the margins as the origin and width and height as the size. The setters take dp values, convert
 * them to pixels, truncate to int, store them and then reassign the params to the view. The
 * getters return the stored numbers as they are, with no conversion back to dp. A view whose
 * params are not FrameLayout params gets fresh zeroed ones when written to.
 */
package fi.selbenix.maggio.library.n3k;

import kotlin.jvm.internal.Intrinsics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;


public final class LayoutExtensionsKt {
    /**
     * Builds a size-only rect at origin 0,0 from the stored width and height. Raw values such as
     * MATCH_PARENT or WRAP_CONTENT pass through unchanged.
     */
    public static final LayoutRect bounds(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        FrameLayout.LayoutParams params = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (params == null) {
            params = new FrameLayout.LayoutParams(0, 0);
        }
        return new LayoutRect(0.0, 0.0, params.width, params.height);
    }

    public static final LayoutRect getFrame(View view) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        FrameLayout.LayoutParams params = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        // Falls back to LayoutRect's zero value for any other param type; otherwise leftMargin and
        // topMargin become x and y.
        return params == null ? LayoutRect.Companion.getZero() : new LayoutRect(params.leftMargin, params.topMargin, params.width, params.height);
    }

    public static final void setFrame(View view, LayoutRect frame) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Intrinsics.checkNotNullParameter(frame, "frame");
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        FrameLayout.LayoutParams params = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (params == null) {
            // Any other param type is replaced rather than converted, so whatever values it held
            // are lost.
            params = new FrameLayout.LayoutParams(0, 0);
        }
        // Each converted value is truncated toward zero, so 10.6 px is stored as 10.
        params.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels(frame.getX());
        params.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels(frame.getY());
        params.width = (int) LayoutFloatExtensionsKt.dpToPixels(frame.getWidth());
        params.height = (int) LayoutFloatExtensionsKt.dpToPixels(frame.getHeight());
        // Reassigning the params, even the same object, is what makes the view pick up the changed
        // values.
        view.setLayoutParams(params);
    }

    /**
     * Moves the view only. An existing width and height stay as they are, and fresh params leave
     * them at 0.
     */
    public static final void setOrigin(View view, LayoutPoint point) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        Intrinsics.checkNotNullParameter(point, "point");
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        FrameLayout.LayoutParams params = null;
        FrameLayout.LayoutParams frameParams = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (frameParams == null) {
            params = new FrameLayout.LayoutParams(0, 0);
        } else {
            params = frameParams;
        }
        params.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels(point.getX());
        params.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels(point.getY());
        view.setLayoutParams(params);
    }

    /**
     * Same as the LayoutRect overload but takes the four dp values directly, without building a
     * LayoutRect.
     */
    public static final void setFrame(View view, double x, double y, double width, double height) {
        Intrinsics.checkNotNullParameter(view, "<this>");
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        FrameLayout.LayoutParams params = null;
        FrameLayout.LayoutParams frameParams = layoutParams instanceof FrameLayout.LayoutParams ? (FrameLayout.LayoutParams) layoutParams : null;
        if (frameParams == null) {
            params = new FrameLayout.LayoutParams(0, 0);
        } else {
            params = frameParams;
        }
        params.leftMargin = (int) LayoutFloatExtensionsKt.dpToPixels(x);
        params.topMargin = (int) LayoutFloatExtensionsKt.dpToPixels(y);
        params.width = (int) LayoutFloatExtensionsKt.dpToPixels(width);
        params.height = (int) LayoutFloatExtensionsKt.dpToPixels(height);
        view.setLayoutParams(params);
    }
}
