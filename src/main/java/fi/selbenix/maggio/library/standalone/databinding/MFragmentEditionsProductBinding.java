/*
 * Binds the editions-product layout, a FrameLayout root holding an empty-state TextView, a
 * SwipeRefreshLayout and a RecyclerView. The inflate overloads create the layout and hand its root
 * to bind; bind can also be called directly on a root inflated elsewhere. Lookups run in a fixed
 * order, and the first one that comes back null stops binding with a NullPointerException that
 * carries that view's resource name. Unlike the bookmarks binding, the empty view here uses an app
 * id rather than the platform empty id.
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

public final class MFragmentEditionsProductBinding {
    private final FrameLayout rootView;
    public final TextView mEmpty;
    public final SwipeRefreshLayout mIssuesRefreshContainer;
    public final RecyclerView mRecyclerView;

    private MFragmentEditionsProductBinding(FrameLayout rootView, TextView mEmpty, SwipeRefreshLayout mIssuesRefreshContainer, RecyclerView mRecyclerView) {
        this.rootView = rootView;
        this.mEmpty = mEmpty;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mRecyclerView = mRecyclerView;
    }

    /**
     * Returns rootView through getRoot_2, typed as View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return rootView;
    }

    public static MFragmentEditionsProductBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentEditionsProductBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // The one-argument inflate reaches this with a null parent and false, so the view is built
        // without parent layout params and left detached.
        View root = inflater.inflate(R.layout.m_fragment_editions_product, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentEditionsProductBinding bind(View rootView) {
        int id;
        missingId: {
            // id is updated before each lookup so the error path can report which view was
            // missing.
            id = R.id.m_empty;
            TextView mEmpty = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mEmpty == null) {
                break missingId;
            }

            id = R.id.m_issues_refresh_container;
            // Found by id anywhere under the root, so the RecyclerView need not be a direct child
            // of the root.
            SwipeRefreshLayout mIssuesRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (mIssuesRefreshContainer == null) {
                break missingId;
            }

            id = R.id.m_recycler_view;
            RecyclerView mRecyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (mRecyclerView == null) {
                break missingId;
            }

            // The root is cast to FrameLayout only here, after every child lookup has succeeded.
            return new MFragmentEditionsProductBinding((FrameLayout) rootView, mEmpty,
                    mIssuesRefreshContainer, mRecyclerView);
        }
        // With id still holding the failed lookup, for example R.id.m_recycler_view when only the
        // list is absent, the message names that resource.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
