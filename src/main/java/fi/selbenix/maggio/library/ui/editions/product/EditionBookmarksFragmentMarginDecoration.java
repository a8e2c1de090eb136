/*
 * Spaces the items of the bookmarks grid. The adapter's view type selects a row kind by ordinal.
 * The header gets full spacing on three sides and half below. Bookmarks split the spacing across
 * columns. Any other kind gets no offset. The column count is read from the GridLayoutManager
 * given to the constructor.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragmentViewType;

import kotlin.jvm.internal.Intrinsics;

public final class EditionBookmarksFragmentMarginDecoration extends RecyclerView.ItemDecoration {
    private final GridLayoutManager layoutManager;

    public EditionBookmarksFragmentMarginDecoration(GridLayoutManager layoutManager) {
        Intrinsics.checkNotNullParameter(layoutManager, "layoutManager");
        this.layoutManager = layoutManager;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");

        int childAdapterPosition = parent.getChildAdapterPosition(view);
        RecyclerView.Adapter adapter = parent.getAdapter();

        if (adapter == null) {
            return;
        }

        int itemViewType = adapter.getItemViewType(parent.getChildAdapterPosition(view));
        int dimensionPixelSize = view.getResources().getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing);
        EditionBookmarksFragmentViewType type = EditionBookmarksFragmentViewType.values()[itemViewType];
        if (type == EditionBookmarksFragmentViewType.HEADER) {
            outRect.set(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize / 2);
            return;
        } else if (type != EditionBookmarksFragmentViewType.BOOKMARK) {
            return;
        }

        // The header occupies position 0, so bookmarks start one position later
        int spanCount = layoutManager.getSpanCount();
        // Example with spacing 10 and 2 columns: position 1 is column 0, with left 10 and right 5;
        // position 2 is column 1, with left 5 and right 10. That leaves 10 at each edge and 5+5 =
        // 10 between them.
        int column = (childAdapterPosition - 1) % spanCount;
        outRect.left = dimensionPixelSize - ((column * dimensionPixelSize) / spanCount);
        outRect.right = ((column + 1) * dimensionPixelSize) / spanCount;
        // Integer halves: an odd spacing of 9 gives 4 above and 4 below, so rows end up 8 apart.
        outRect.bottom = dimensionPixelSize / 2;
        outRect.top = dimensionPixelSize / 2;
    }
}
