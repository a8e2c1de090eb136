/*
 * Binds the downloaded-issues layout (FrameLayout root) to an empty-state TextView, a wrapper
 * FrameLayout and a RecyclerView grid. inflate builds the view tree and optionally attaches it,
 * then delegates to bind. bind resolves each child by id and either returns a fully populated
 * binding or throws naming the first missing view. The fields are final and set once, so a binding
 * keeps the views it was created with.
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

public final class MFragmentDownloadedIssuesBinding {
    private final FrameLayout rootView;
    public final TextView empty;
    public final FrameLayout mCardViewWrapper;
    public final RecyclerView mGrid;

    private MFragmentDownloadedIssuesBinding(FrameLayout rootView, TextView empty, FrameLayout mCardViewWrapper, RecyclerView mGrid) {
        this.rootView = rootView;
        this.empty = empty;
        this.mCardViewWrapper = mCardViewWrapper;
        this.mGrid = mGrid;
    }

    /**
     * Same instance as getRoot_2, exposed as View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return rootView;
    }

    public static MFragmentDownloadedIssuesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentDownloadedIssuesBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The inflater gets the parent only for layout params; attaching is left to the addView
        // call so that it happens before bind runs.
        View root = inflater.inflate(R.layout.m_fragment_downloaded_issues, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentDownloadedIssuesBinding bind(View rootView) {
        int id;
        // Leaving this labelled block by break skips the return and falls through to the error
        // path below.
        missingId: {
            id = android.R.id.empty;
            TextView empty = (TextView) ViewBindings.findChildViewById(rootView, android.R.id.empty);
            if (empty == null) {
                break missingId;
            }

            id = R.id.m_card_view_wrapper;
            // A view that has this id but is not a FrameLayout fails this cast with
            // ClassCastException instead of the missing-view message.
            FrameLayout mCardViewWrapper = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mCardViewWrapper == null) {
                break missingId;
            }

            id = R.id.m_grid;
            RecyclerView mGrid = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (mGrid == null) {
                break missingId;
            }

            // The root is cast to FrameLayout only after all three children are found, so a root
            // of another type throws here, after the lookups.
            return new MFragmentDownloadedIssuesBinding((FrameLayout) rootView, empty,
                    mCardViewWrapper, mGrid);
        }
        // getResourceName turns the numeric id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
