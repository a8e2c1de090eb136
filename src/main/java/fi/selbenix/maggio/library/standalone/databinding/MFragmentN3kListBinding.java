/*
 * Binds the news-list layout, a FrameLayout root holding two TouchInterceptorFrameLayout
 * containers, a NestedScrollView and a SwipeRefreshLayout. The inflate overloads build and
 * optionally attach the tree before handing it to bind. bind resolves four children in order; the
 * first null result ends binding with a NullPointerException naming that id. The returned binding
 * keeps final references, so the same views are used for its whole life. The two containers share
 * a type and differ only by id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentN3kListBinding {
    private final FrameLayout rootView;
    /**
     * Same type as mN3kContentView; which container is which depends only on the ids used in bind.
     */
    public final TouchInterceptorFrameLayout mAlternateViewContainer;
    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;

    private MFragmentN3kListBinding(FrameLayout rootView,
            TouchInterceptorFrameLayout mAlternateViewContainer,
            NestedScrollView mN3kContentScrollView, TouchInterceptorFrameLayout mN3kContentView,
            SwipeRefreshLayout mNewsListRefreshContainer) {
        this.rootView = rootView;
        this.mAlternateViewContainer = mAlternateViewContainer;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    }

    /**
     * Returns rootView via getRoot_2, widened to View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public FrameLayout getRoot_2() {
        return rootView;
    }

    public static MFragmentN3kListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentN3kListBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent is passed only so the inflater can build matching layout params; attachToRoot
        // false keeps the actual attach under the flag below.
        View root = inflater.inflate(R.layout.m_fragment_n3k_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentN3kListBinding bind(View rootView) {
        int id;
        missingId: {
            // Recording id before each lookup lets the failure path below name the view that was
            // not found.
            id = R.id.m_alternate_view_container;
            TouchInterceptorFrameLayout mAlternateViewContainer = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mAlternateViewContainer == null) {
                break missingId;
            }

            id = R.id.m_n3k_content_scroll_view;
            NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentScrollView == null) {
                break missingId;
            }

            id = R.id.m_n3k_content_view;
            // A view with this id that is not a TouchInterceptorFrameLayout fails the cast with
            // ClassCastException instead of the missing-view message.
            TouchInterceptorFrameLayout mN3kContentView = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mN3kContentView == null) {
                break missingId;
            }

            id = R.id.m_news_list_refresh_container;
            SwipeRefreshLayout mNewsListRefreshContainer = (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
            if (mNewsListRefreshContainer == null) {
                break missingId;
            }

            // The root is cast to FrameLayout only after all four lookups succeed.
            return new MFragmentN3kListBinding((FrameLayout) rootView, mAlternateViewContainer,
                    mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer);
        }
        // If, for example, only the refresh container is missing, id holds
        // R.id.m_news_list_refresh_container here and the message names it.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
