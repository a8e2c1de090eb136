/*
 * Binds the issues-grid layout, a FrameLayout root with an empty-state TextView, a
 * SwipeRefreshLayout and a RecyclerView grid. inflate creates the tree from
 * R.layout.m_fragment_issues_recycler_grid, attaches it to parent when asked, and passes it to
 * bind. bind checks the three children in order and either builds an immutable binding or throws
 * naming the first absent id. Callers read the views through the public final fields and the root
 * through getRoot or getRoot_2.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentIssuesRecyclerGridBinding {
    private final FrameLayout rootView;
    public final TextView mEmpty;
    public final SwipeRefreshLayout mIssuesRefreshContainer;
    public final RecyclerView mRecyclerGrid;

    private MFragmentIssuesRecyclerGridBinding(FrameLayout rootView, TextView mEmpty,
            SwipeRefreshLayout mIssuesRefreshContainer, RecyclerView mRecyclerGrid) {
        this.rootView = rootView;
        this.mEmpty = mEmpty;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mRecyclerGrid = mRecyclerGrid;
    }

    /**
     * Delegates to getRoot_2; both return the same FrameLayout.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return rootView;
    }

    public static MFragmentIssuesRecyclerGridBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentIssuesRecyclerGridBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToRoot is always false here, and attaching is done by hand below; with
        // attachToParent true, parent must be non-null or addView throws a NullPointerException.
        View root = inflater.inflate(R.layout.m_fragment_issues_recycler_grid, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentIssuesRecyclerGridBinding bind(View rootView) {
        int id;
        missingId: {
            // Each lookup first records its id so the failure path below knows which view to name.
            id = R.id.m_empty;
            TextView mEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mEmpty == null) {
                break missingId;
            }

            id = R.id.m_issues_refresh_container;
            // If the view with this id is some other class, the cast throws ClassCastException
            // rather than taking the break.
            SwipeRefreshLayout mIssuesRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (mIssuesRefreshContainer == null) {
                break missingId;
            }

            id = R.id.m_recycler_grid;
            RecyclerView mRecyclerGrid = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (mRecyclerGrid == null) {
                break missingId;
            }

            // Reached only when all three lookups returned non-null views, which gives the binding
            // its non-null fields.
            return new MFragmentIssuesRecyclerGridBinding((FrameLayout) rootView, mEmpty,
                    mIssuesRefreshContainer, mRecyclerGrid);
        }
        // Only a break reaches this point; id holds the id of the lookup that returned null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
