/*
 * Spaces the items of the downloaded editions grid. getItemOffsets maps the adapter's view type to
 * DownloadedEditionsFragmentViewType by ordinal. The header gets full spacing on three sides and
 * half below. Editions share the spacing between columns so that every gap comes out equal. The
 * span count comes from the layout manager passed in, so it must be the one laying out this
 * RecyclerView.
 */
package fi.selbenix.maggio.library.ui.editions.product;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragmentViewType;

import kotlin.jvm.internal.Intrinsics;

public final class DownloadedEditionsFragmentMarginDecoration extends RecyclerView.ItemDecoration {
    private final GridLayoutManager layoutManager;

    public DownloadedEditionsFragmentMarginDecoration(GridLayoutManager layoutManager) {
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
        DownloadedEditionsFragmentViewType type = DownloadedEditionsFragmentViewType.values()[itemViewType];
        if (type == DownloadedEditionsFragmentViewType.HEADER) {
            outRect.set(dimensionPixelSize, dimensionPixelSize, dimensionPixelSize, dimensionPixelSize / 2);
            return;
        } else if (type != DownloadedEditionsFragmentViewType.EDITION) {
            return;
        }

        // The header occupies position 0, so editions start one position later
        int spanCount = layoutManager.getSpanCount();
        // Example with spacing 12 and 3 columns: column 0 gets left 12 and right 4, column 1 gets
        // 8 and 8, and column 2 gets 4 and 12. The outer edges are 12 and each inner gap is 4+8 =
        // 12.
        int column = (childAdapterPosition - 1) % spanCount;
        outRect.left = dimensionPixelSize - ((column * dimensionPixelSize) / spanCount);
        outRect.right = ((column + 1) * dimensionPixelSize) / spanCount;
        int halfSpacing = dimensionPixelSize / 2;
        // Half spacing above and below gives one full spacing between rows. The header's half
        // bottom plus the first row's half top also adds up to one full gap.
        outRect.bottom = halfSpacing;
        outRect.top = halfSpacing;
    }
}
