/*
 * Binds the bookmarks layout, whose root is a FrameLayout, to typed fields for an empty-state
 * TextView, a wrapper FrameLayout and a RecyclerView grid. Callers use either inflate overload to
 * build the layout, or pass an already-inflated root to bind. Both paths end in bind, which looks
 * up each child in turn and throws if one is absent. A returned binding therefore always has all
 * three child fields non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentBookmarksBinding {
    private final FrameLayout rootView;
    public final TextView empty;
    public final FrameLayout mCardViewWrapper;
    public final RecyclerView mGrid;

    private MFragmentBookmarksBinding(FrameLayout rootView, TextView empty, FrameLayout mCardViewWrapper, RecyclerView mGrid) {
        this.rootView = rootView;
        this.empty = empty;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mGrid = mGrid;
    }

    /**
     * Returns the same object as getRoot_2, widened to View for callers that need only the generic
     * type.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return rootView;
    }

    public static MFragmentBookmarksBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentBookmarksBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attachToRoot false lets the inflater take layout params from parent
        // without adding the view; the explicit addView below does the attaching, and a null
        // parent with attachToParent true fails there with a NullPointerException.
        View root = inflater.inflate(R.layout.m_fragment_bookmarks, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentBookmarksBinding bind(View rootView) {
        int id;
        missingId: {
            // id is set before every lookup so that a break leaves it naming the view that was
            // absent; for example a layout lacking the wrapper leaves the block with id equal to
            // R.id.m_card_view_wrapper.
            id = android.R.id.empty;
            TextView empty = (TextView) ViewBindings.findChildViewById(rootView, android.R.id.empty);
            if (empty == null) {
                break missingId;
            }

            id = R.id.m_card_view_wrapper;
            FrameLayout mCardViewWrapper = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mCardViewWrapper == null) {
                break missingId;
            }

            id = R.id.m_grid;
            RecyclerView mGrid = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (mGrid == null) {
                break missingId;
            }

            return new MFragmentBookmarksBinding((FrameLayout) rootView, empty, mCardViewWrapper,
                    mGrid);
        }
        // Reached only through a break, so id here is always the first required view that was not
        // found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
