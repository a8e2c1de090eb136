/*
 * Spaces items in the editions product grid, which must be backed by a ConcatAdapter; any other
 * adapter gets no offsets. The view type, read at the global position, picks the rule. The latest
 * edition gets full spacing except half below, and headers get full side spacing with half above
 * and below. Editions are spaced by column. Columns are counted from the item's position inside
 * its own sub-adapter, so each sub-adapter's grid restarts at its own relative position 1.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.ConcatAdapter;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class EditionsProductFragmentMarginDecoration extends RecyclerView.ItemDecoration {
    private final GridLayoutManager layoutManager;

    public EditionsProductFragmentMarginDecoration(GridLayoutManager layoutManager) {
        Intrinsics.checkNotNullParameter(layoutManager, "layoutManager");
        this.layoutManager = layoutManager;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Intrinsics.checkNotNullParameter(outRect, "outRect");
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(parent, "parent");
        Intrinsics.checkNotNullParameter(state, "state");

        RecyclerView.Adapter adapter = parent.getAdapter();
        // The type check returns early for a missing adapter as well, since null is not a
        // ConcatAdapter.
        ConcatAdapter concatAdapter = adapter instanceof ConcatAdapter ? (ConcatAdapter) adapter : null;
        if (concatAdapter == null) {
            return;
        }

        int childAdapterPosition = parent.getChildAdapterPosition(view);
        RecyclerView.ViewHolder childViewHolder = parent.getChildViewHolder(view);
        RecyclerView.Adapter itemAdapter = parent.getAdapter();

        // getChildAdapterPosition yields NO_POSITION while the view is being removed or adapter
        // updates are pending, and no offsets are set then.
        if (itemAdapter == null || childAdapterPosition == RecyclerView.NO_POSITION) {
            return;
        }

        int itemViewType = itemAdapter.getItemViewType(childAdapterPosition);
        // Position of the item within the sub-adapter that holds it
        int relativePosition = -1;
        Iterator<? extends RecyclerView.Adapter<? extends RecyclerView.ViewHolder>> it = concatAdapter.getAdapters().iterator();
        // Asks each sub-adapter in turn for the holder's local position and stops at the first
        // answer that is not -1. If no sub-adapter claims the holder, relativePosition stays -1.
        while (it.hasNext() && (relativePosition = concatAdapter.findRelativeAdapterPositionIn(it.next(), childViewHolder, childAdapterPosition)) == -1) {
        }

        int dimensionPixelSize = view.getResources().getDimensionPixelSize(R.dimen.m_editions_grid_view_spacing);
        EditionsProductFragmentViewType viewType = EditionsProductFragmentViewType.values()[itemViewType];
        if (viewType == EditionsProductFragmentViewType.LATEST_EDITION) {
            outRect.set(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize / 2);
            return;
        } else if (viewType == EditionsProductFragmentViewType.HEADER) {
            // Half spacing above and below, so a header sitting between grid rows is a full
            // spacing from each of them.
            int halfSpacing = dimensionPixelSize / 2;
            outRect.set(dimensionPixelSize, halfSpacing, dimensionPixelSize, halfSpacing);
            return;
        } else if (viewType != EditionsProductFragmentViewType.EDITION) {
            return;
        }

        int spanCount = layoutManager.getSpanCount();
        // Example: an edition at relative position 4 with 3 columns is in column (4-1) % 3 = 0, so
        // it gets the full spacing on the left and a third of it on the right.
        int column = (relativePosition - 1) % spanCount;
        outRect.left = dimensionPixelSize - ((column * dimensionPixelSize) / spanCount);
        outRect.right = ((column + 1) * dimensionPixelSize) / spanCount;
        int halfSpacing = dimensionPixelSize / 2;
        outRect.bottom = halfSpacing;
        outRect.top = halfSpacing;
    }
}
