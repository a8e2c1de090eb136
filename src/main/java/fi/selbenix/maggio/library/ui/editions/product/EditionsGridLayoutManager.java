/*
 * A GridLayoutManager that recomputes its column count from its own width before every layout
 * pass. It starts with two columns. The target cell width comes from a dimension resource read
 * once, in the constructor.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import kotlin.jvm.internal.Intrinsics;

public final class EditionsGridLayoutManager extends GridLayoutManager {
    private final int targetWidth;

    public EditionsGridLayoutManager(Context context) {
        super(context, 2);
        Intrinsics.checkNotNullParameter(context, "context");
        this.targetWidth = context.getResources().getDimensionPixelSize(R.dimen.m_editions_grid_cell_target_width);
    }

    // Fits as many target-width cells as possible, between 2 and 5 columns
    private void updateSpanCount() {
        // Example: width 1000 px with target 300 px gives floor(3.33) = 3 columns. A width of 0
        // before measuring gives 2, and 2000 px gives 6, which is capped to 5.
        setSpanCount(Math.min(Math.max(2, (int) Math.floor((float) getWidth() / targetWidth)), 5));
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(state, "state");

        // Set before calling super so that this same pass lays out with the new count.
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }
}
