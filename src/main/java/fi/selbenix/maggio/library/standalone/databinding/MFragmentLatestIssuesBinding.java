/*
 * Binds the latest-issues layout, whose root is a SwipeRefreshLayoutScrollViewWrapper containing a
 * NestedScrollView, two card FrameLayouts, two LatestIssuesView panels and a secondary title
 * TextView. inflate builds the tree, optionally attaches it, and passes the root to bind. bind
 * casts the root first, then resolves six children in a fixed order, throwing with the resource
 * name of the first one missing. The root is also the refresh container, so rootView and
 * mIssuesRefreshContainer always refer to the same object. Callers can use either field for
 * refresh handling.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.LatestIssuesView;
import fi.selbenix.maggio.library.ui.view.SwipeRefreshLayoutScrollViewWrapper;

import androidx.viewbinding.ViewBindings;

public final class MFragmentLatestIssuesBinding {
    /**
     * Holds the same instance as mIssuesRefreshContainer; both come from the single cast in bind.
     */
    private final SwipeRefreshLayoutScrollViewWrapper rootView;
    public final SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer;
    public final NestedScrollView mLatestIssuesScrollView;
    public final FrameLayout mainIssuesCardView;
    public final LatestIssuesView mainIssuesView;
    public final FrameLayout secondaryIssuesCardView;
    public final TextView secondaryIssuesTitle;
    public final LatestIssuesView secondaryIssuesView;

    private MFragmentLatestIssuesBinding(SwipeRefreshLayoutScrollViewWrapper rootView,
            SwipeRefreshLayoutScrollViewWrapper mIssuesRefreshContainer,
            NestedScrollView mLatestIssuesScrollView, FrameLayout mainIssuesCardView,
            LatestIssuesView mainIssuesView, FrameLayout secondaryIssuesCardView,
            TextView secondaryIssuesTitle, LatestIssuesView secondaryIssuesView) {
        this.rootView = rootView;
        this.mIssuesRefreshContainer = mIssuesRefreshContainer;
        this.mLatestIssuesScrollView = mLatestIssuesScrollView;
        this.mainIssuesCardView = mainIssuesCardView;
        this.mainIssuesView = mainIssuesView;
        this.secondaryIssuesCardView = secondaryIssuesCardView;
        this.secondaryIssuesTitle = secondaryIssuesTitle;
        this.secondaryIssuesView = secondaryIssuesView;
    }

    /**
     * Returns the wrapper from getRoot_2, typed as View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public SwipeRefreshLayoutScrollViewWrapper getRoot_2() {
        return rootView;
    }

    public static MFragmentLatestIssuesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentLatestIssuesBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflated without attaching so that the optional addView below decides placement; a null
        // parent with attachToParent true throws a NullPointerException at addView.
        View root = inflater.inflate(R.layout.m_fragment_latest_issues, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentLatestIssuesBinding bind(View rootView) {
        int id;
        missingId: {
            // The cast runs before any lookup, so a root of a different type fails with
            // ClassCastException before any missing child is reported; the refresh container is
            // not looked up by id because it is this root.
            SwipeRefreshLayoutScrollViewWrapper root = (SwipeRefreshLayoutScrollViewWrapper) rootView;

            // id is assigned before each lookup so that a break leaves it naming the missing view.
            id = R.id.m_latest_issues_scroll_view;
            NestedScrollView mLatestIssuesScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (mLatestIssuesScrollView == null) {
                break missingId;
            }

            id = R.id.main_issues_card_view;
            FrameLayout mainIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mainIssuesCardView == null) {
                break missingId;
            }

            id = R.id.main_issues_view;
            // The main and secondary panels share the LatestIssuesView type and are told apart
            // only by their ids; swapping the ids in the layout would swap the fields silently.
            LatestIssuesView mainIssuesView = (LatestIssuesView) ViewBindings.findChildViewById(rootView, id);
            if (mainIssuesView == null) {
                break missingId;
            }

            id = R.id.secondary_issues_card_view;
            FrameLayout secondaryIssuesCardView = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (secondaryIssuesCardView == null) {
                break missingId;
            }

            id = R.id.secondary_issues_title;
            TextView secondaryIssuesTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (secondaryIssuesTitle == null) {
                break missingId;
            }

            id = R.id.secondary_issues_view;
            // This is the last of the six required lookups; a missing secondary view here leaves
            // id as R.id.secondary_issues_view for the message.
            LatestIssuesView secondaryIssuesView = (LatestIssuesView) ViewBindings.findChildViewById(rootView, id);
            if (secondaryIssuesView == null) {
                break missingId;
            }

            // root is passed twice, as the binding root and as the refresh container.
            return new MFragmentLatestIssuesBinding(root,
                    root, mLatestIssuesScrollView, mainIssuesCardView, mainIssuesView,
                    secondaryIssuesCardView, secondaryIssuesTitle, secondaryIssuesView);
        }
        // Reached only by break; the numeric id is turned into its resource name for the exception
        // text.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
