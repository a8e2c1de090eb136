/*
 * Static helpers for screen layout, list scrolling and status-bar styling. The text-height and
 * action-bar helpers turn themed or measured values into whole pixels. The two scroll helpers jump
 * a long list close to the top before animating, so the smooth scroll only crosses a few screens.
 * The status-bar helper picks a color from the user's profile configuration. It then matches the
 * status-bar icon style to how bright that color is.
 */
package fi.selbenix.maggio.library.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.common.utils.ColorUtils;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.io.model.AppConfig;

public final class UIUtils {
    public static final int actionBarHeight(Context context) {
        // Reads the theme's action bar size; a theme without that attribute yields 0.
        TypedArray attributes = context.getTheme().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        float height = attributes.getDimension(0, 0.0f);
        // The typed array must be recycled after its value is read, which is why the dimension is
        // copied into a local first.
        attributes.recycle();
        return (int)height;
    }

    /**
     * Counts lines by repeatedly breaking the text at maxWidth and multiplies by the font's line
     * spacing; it does not wrap at word boundaries.
     */
    public static final int getTextHeight(String text, int maxWidth, float textSize, Typeface typeface) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(textSize);
        paint.setTypeface(typeface);
        int lineCount = 0;
        int length = text.length();
        int offset = 0;
        // Empty and one-character texts never enter the loop, so they measure as 0 lines.
        while(offset < length - 1) {
            int measured = paint.breakText(text, offset, length, true, ((float)maxWidth), null);
            offset += measured;
            lineCount++;
            // A zero-width break means not even one character fits. Stopping here keeps the loop
            // from spinning forever on the same offset.
            if(measured == 0) {
                break;
            }
        }

        // Example: font spacing 18.4 and 3 lines give ceil(55.2) = 56 pixels.
        return (int)Math.ceil(paint.getFontSpacing() * ((float)lineCount));
    }

    public static final void scrollRecyclerViewToTop(RecyclerView recyclerView) {
        if(recyclerView == null) {
            return;
        }

        int firstPosition = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
        // The jump target is three screens' worth of rows. For example, with 8 visible children
        // and the first at position 120, the list jumps to 24 and then animates from there to 0.
        int jumpPosition = recyclerView.getChildCount() * 3;
        if(firstPosition > jumpPosition) {
            recyclerView.scrollToPosition(jumpPosition);
        }

        RecyclerView.SmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int getVerticalSnapPreference() {
                // Item 0 ends up aligned with the top edge.
                return LinearSmoothScroller.SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(0);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // Without a layout manager no scrolling happens at all.
        if(layoutManager != null) {
            layoutManager.startSmoothScroll(scroller);
        }
    }

    public static final void scrollRecyclerViewToTopWithCollapsibleSections(RecyclerView recyclerView) {
        if(recyclerView == null) {
            return;
        }

        int firstPosition = recyclerView.getChildLayoutPosition(recyclerView.getChildAt(0));
        int jumpPosition = recyclerView.getChildCount() * 3;
        if(firstPosition > jumpPosition) {
            recyclerView.scrollToPosition(jumpPosition);
        }

        // Scrolls upward by a fixed pixel distance rather than to adapter position 0. The list
        // stops at its top if the top is nearer than 10000 pixels.
        recyclerView.smoothScrollBy(0, -10000);
    }

    public static final void setStatusBarColorFromAppconfig(Window window, UserProfile userProfile) {
        boolean lightBar;
        WindowInsetsController windowInsetsController;
        AppConfig appConfig = userProfile.getAppConfig();
        // Color fallback order: the top bar background from the app config, then the tab bar
        // background, then the primary dark color.
        ColorGroup backgroundColor = appConfig == null || appConfig.topBarConfig == null ? null : appConfig.topBarConfig.getBackgroundColor();

        if(backgroundColor == null) {
            backgroundColor = userProfile.getUIConfiguration().getColorsConfiguration().getColorTabBarBackground();
            if(backgroundColor == null) {
                backgroundColor = userProfile.getUIConfiguration().getColorsConfiguration().getColorPrimaryDark();
            }
        }

        int statusBarColor = backgroundColor.colorForCurrentTheme(window.getContext());
        window.setStatusBarColor(statusBarColor);
        // Bright backgrounds (perceived brightness above 0.8) get the light-status-bar style,
        // which draws dark icons over them.
        if(ColorUtils.perceivedBrightness(statusBarColor) > 0.8) {
            lightBar = true;
        }
        else {
            lightBar = false;
        }

        // API 30 and up use the insets controller; API 23 to 29 use the system UI visibility flag.
        // Below 23 only the color is set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            windowInsetsController = window.getDecorView().getWindowInsetsController();
            if(windowInsetsController != null) {
                ApiCompatHelper.setSystemBarsAppearance(windowInsetsController, (lightBar ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0));
            }
        }
        else {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The flag replaces every other visibility flag on the decor view.
                window.getDecorView().setSystemUiVisibility((lightBar ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0));
            }
        }
    }
}
