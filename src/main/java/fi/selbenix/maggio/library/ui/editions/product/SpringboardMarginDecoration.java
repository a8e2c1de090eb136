/*
 * Item decoration that sets the spacing around springboard cells, acting only when the
 * RecyclerView's adapter is a ConcatAdapter. For each view it takes the view type from the
 * combined adapter and the item's position inside its own sub-adapter. It then picks offsets by
 * type: full-width padding for headers, and for products and editions one spacing value split
 * across columns using the shared GridLayoutManager's span count, so every gap between
 * neighbouring cells is the same.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragmentViewType;

import kotlin.jvm.internal.Intrinsics;

public final class SpringboardMarginDecoration extends RecyclerView.ItemDecoration {
    /**
     * Must be the manager that actually lays out the list, since the column maths reads its span
     * count.
     */
    private final GridLayoutManager layoutManager;

    public SpringboardMarginDecoration(GridLayoutManager layoutManager) {
        Intrinsics.checkNotNullParameter(layoutManager, "layoutManager");
        this.layoutManager = layoutManager;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.ItemDecoration
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");
        RecyclerView.Adapter<?> adapter = parent.getAdapter();
        ConcatAdapter concatAdapter = adapter instanceof ConcatAdapter ? (ConcatAdapter) adapter : null;
        // With any other adapter no offsets are set and outRect stays as passed in.
        if (concatAdapter == null) {
            return;
        }
        int childAdapterPosition = parent.getChildAdapterPosition(view);
        // A view with no adapter position, for example one being removed, gets no offsets.
        if (childAdapterPosition == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.ViewHolder childViewHolder = parent.getChildViewHolder(view);
        RecyclerView.Adapter<?> adapter2 = parent.getAdapter();
        if (adapter2 != null) {
            int itemViewType = adapter2.getItemViewType(childAdapterPosition);
            // Position of the item within its own sub-adapter
            int relativePosition = -1;
            // Each sub-adapter is asked in turn and the first non -1 answer is kept; if none
            // claims the item, relativePosition stays -1.
            for (RecyclerView.Adapter<? extends RecyclerView.ViewHolder> adapter3 : concatAdapter.getAdapters()) {
                relativePosition = concatAdapter.findRelativeAdapterPositionIn(adapter3, childViewHolder, childAdapterPosition);
                if (relativePosition != -1) {
                    break;
                }
            }
            int dimensionPixelSize = view.getResources().getDimensionPixelSize(R.dimen.m_springboard_grid_view_spacing);
            // The view type is used as an enum ordinal, so adapters must report ordinals as view
            // types, and reordering the enum changes which spacing each item gets.
            EditionsSpringboardFragmentViewType editionsSpringboardFragmentViewType = EditionsSpringboardFragmentViewType.values()[itemViewType];
            switch (editionsSpringboardFragmentViewType) {
                case EDITORIAL_HEADER: {
                    int halfSpacing = dimensionPixelSize / 2;
                    // Headers get the full spacing at the sides and half above and below.
                    outRect.set(dimensionPixelSize, halfSpacing, dimensionPixelSize, halfSpacing);
                    return;
                }
                case PRODUCT: {
                    int spanCount = this.layoutManager.getSpanCount();
                    int column = relativePosition % spanCount;
                    int row = relativePosition / spanCount;
                    // Example with spacing 30 and 3 columns: column 0 gets left 30, right 10;
                    // column 1 gets 20 and 20; column 2 gets 10 and 30. Inner gaps are 10+20 = 30
                    // and the outer edges get the full 30.
                    outRect.left = dimensionPixelSize - ((column * dimensionPixelSize) / spanCount);
                    outRect.right = (((column + 1) * dimensionPixelSize) / spanCount);
                    // The first row gets full spacing on top; later rows get half, which together
                    // with the half bottom of the row above makes one full gap.
                    if (row == 0) {
                        outRect.top = dimensionPixelSize;
                    } else {
                        outRect.top = dimensionPixelSize / 2;
                    }
                    outRect.bottom = dimensionPixelSize / 2;
                    return;
                }
                case EDITION: {
                    int spanCount2 = this.layoutManager.getSpanCount();
                    // Columns are counted from the sub-adapter's second item, so relative position
                    // 1 is column 0.
                    int column2 = (relativePosition - 1) % spanCount2;
                    outRect.left = dimensionPixelSize - ((column2 * dimensionPixelSize) / spanCount2);
                    outRect.right = (((column2 + 1) * dimensionPixelSize) / spanCount2);
                    // Editions get half spacing above and below whatever their row.
                    outRect.bottom = dimensionPixelSize / 2;
                    outRect.top = dimensionPixelSize / 2;
                    return;
                }
                default:
                    return;
            }
        }
    }
}
