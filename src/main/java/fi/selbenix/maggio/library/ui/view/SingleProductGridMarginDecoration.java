package fi.selbenix.maggio.library.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Spaces an issue grid: cells share the gaps evenly across the columns and get half the spacing
 * above and below; rows spanning the whole width (headers, footers) get only the vertical half
 * gaps.
 */
public final class SingleProductGridMarginDecoration extends RecyclerView.ItemDecoration {
    private final int spacing;

    public SingleProductGridMarginDecoration(Context context) {
        spacing = context.getResources().getDimensionPixelSize(R.dimen.m_recycler_grid_view_spacing);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Odd spacing loses a pixel: 13px gives 6 above and 6 below.
        int halfSpacing = spacing / 2;
        outRect.top = halfSpacing;
        outRect.bottom = halfSpacing;
        // Other layout managers or params get only the vertical gaps.
        if (!(parent.getLayoutManager() instanceof GridLayoutManager)
                || !(view.getLayoutParams() instanceof GridLayoutManager.LayoutParams)) {
            return;
        }
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // A row spanning all columns is a header or footer and gets no side gaps.
        if (params.getSpanSize() >= spanCount) {
            return;
        }
        // With 3 columns and 12px spacing: column 0 gets left 12 and right 4, column 1 left 8 and
        // right 8, column 2 left 4 and right 12, so every gap adds up to 12.
        int column = params.getSpanIndex();
        outRect.left = spacing - (column * spacing) / spanCount;
        outRect.right = ((column + 1) * spacing) / spanCount;
    }
}
