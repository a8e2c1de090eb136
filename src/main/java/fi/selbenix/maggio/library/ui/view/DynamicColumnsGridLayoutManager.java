/*
 * Grid layout manager that picks its column count from its current width before each layout pass,
 * so a wider view gets more columns.
 */
package fi.selbenix.maggio.library.ui.view;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DynamicColumnsGridLayoutManager extends GridLayoutManager {
    private static final int MIN_NUM_COLUMNS = 2;
    /**
     * Zero means no width limit, which keeps the minimum column count.
     */
    private int mMaxColumnWidth = 0;

    public DynamicColumnsGridLayoutManager(Context context) {
        super(context, MIN_NUM_COLUMNS);
    }

    // Uses enough columns that none is wider than the max column width, but at least the minimum.
    private void updateSpanCount() {
        if (mMaxColumnWidth == 0) {
            setSpanCount(MIN_NUM_COLUMNS);
        } else {
            // For example, a width of 1000 with a maximum of 300 gives ceil(3.33), which is 4
            // columns.
            final int spanCount = Math.max(MIN_NUM_COLUMNS, (int) Math.ceil(getWidth() / (float) mMaxColumnWidth));
            setSpanCount(spanCount);
        }
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateSpanCount();
        super.onLayoutChildren(recycler, state);
    }

    /**
     * The new width is applied on the next layout pass.
     */
    public void setMaxColumnWidth(int maxColumnWidth) {
        mMaxColumnWidth = maxColumnWidth;
    }
}
