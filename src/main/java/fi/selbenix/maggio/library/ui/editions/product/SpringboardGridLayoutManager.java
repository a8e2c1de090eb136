/*
 * Grid layout manager for the springboard that recomputes its column count before every layout
 * pass. It reads a device-size string resource and uses the column count that SpringboardConfig
 * gives for the matching size class. When the string matches no size class, or the config returns
 * null for it, the count is derived from the current width and a target cell width and clamped to
 * between 2 and 5.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.model.SpringboardConfig;
import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;

public final class SpringboardGridLayoutManager extends GridLayoutManager {
    private final Context context;
    private final SpringboardConfig springboardConfig;
    private final int targetWidth;

    public SpringboardGridLayoutManager(Context context, SpringboardConfig springboardConfig) {
        // Starts with two columns; updateSpanCount replaces this on the first layout pass.
        super(context, 2);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(springboardConfig, "springboardConfig");
        this.context = context;
        this.springboardConfig = springboardConfig;
        // Target cell width in pixels, read once; the width fallback divides by it.
        this.targetWidth = context.getResources().getDimensionPixelSize(R.dimen.m_editions_grid_cell_target_width);
    }

    private final void updateSpanCount() {
        Integer num;
        String string = this.context.getResources().getString(R.string.device_size);
        int hashCode = string.hashCode();
        // The string's hash is compared first and equals() then confirms the match, so an unknown
        // device-size string leaves num null.
        if (hashCode != -2027021641) {
            if (hashCode != -1876122593) {
                if (hashCode == 950483747 && string.equals("compact")) {
                    num = this.springboardConfig.getColumnsCompactPortrait();
                } else {
                    num = null;
                }
            } else if (string.equals("large_portrait")) {
                num = this.springboardConfig.getColumnsLargePortrait();
            } else {
                num = null;
            }
        } else if (string.equals("large_landscape")) {
            num = this.springboardConfig.getColumnsLargeLandscape();
        } else {
            num = null;
        }
        if (num != null) {
            setSpanCount(num.intValue());
        } else {
            // Example: width 1000 px and target 300 px gives floor(3.33) = 3 columns; width 400
            // gives 1, raised to 2; width 2000 gives 6, capped at 5. A width of 0 also yields 2.
            setSpanCount(Math.min(Math.max(2, (int) Math.floor(((float) getWidth()) / ((float) this.targetWidth))), 5));
        }
    }

    @Override // androidx.recyclerview.widget.GridLayoutManager, androidx.recyclerview.widget.RecyclerView.LayoutManager
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(state, "state");
        // The span count must be set before super lays out children so rows use the new value;
        // doing it on each pass picks up width changes.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }
}
