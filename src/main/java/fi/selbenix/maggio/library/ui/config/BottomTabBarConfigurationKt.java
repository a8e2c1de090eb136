/*
 * Supplies default tab bar styling values and a helper that restyles text inside a view tree.
 * setTabBarFont walks the tree depth-first and applies the typeface and size to each TextView it
 * reaches. Views that are neither groups nor TextViews are left as they are.
 */
package fi.selbenix.maggio.library.ui.config;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.common.appconfig.ColorGroup;

import kotlin.jvm.internal.Intrinsics;

public final class BottomTabBarConfigurationKt {
    private static final float DEFAULT_FONT_SIZE = 11.0f;
    private static final boolean DEFAULT_HIDE_TITLES = false;
    /**
     * The package-private colour defaults are each built from one packed colour int through the
     * one-argument ColorGroup constructor, while the background default comes from ColorGroup's
     * companion.
     */
    static final ColorGroup DEFAULT_ACTIVE_COLOR = new ColorGroup(-13395457);
    static final ColorGroup DEFAULT_INACTIVE_COLOR = new ColorGroup(-6710887);
    static final ColorGroup DEFAULT_SEPARATOR_COLOR = new ColorGroup(-2102279);
    static final ColorGroup DEFAULT_BACKGROUND_COLOR = ColorGroup.Companion.getDefaultBackground();

    static final void setTabBarFont(View view, Typeface typeface, float f) {
        // Groups are tested first, so a container is only descended into and never styled itself;
        // recursion depth follows the depth of the view hierarchy.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);

                // Throws a NullPointerException if getChildAt returns null for an index below the
                // count read before the loop.
                Intrinsics.checkNotNullExpressionValue(child, "child");
                setTabBarFont(child, typeface, f);
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setTypeface(typeface);
            // The size follows the user's font scale.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, f);
        }
    }
}
