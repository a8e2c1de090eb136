/*
 * Binds the m_local_n3k_container layout into typed public fields for a toolbar, a content frame,
 * a scroll view, a touch-intercepting frame and a swipe-refresh container. Both inflate overloads
 * build the view tree and hand it to bind. bind looks up each required child by ID, wraps the
 * toolbar child in its own MLocalNewsToolbarBinding, and builds the instance through the private
 * constructor. A missing view makes bind throw a NullPointerException naming that view's resource,
 * so a returned binding has every field non-null.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalN3kContainerBinding {
    /**
     * Kept private and exposed through getRoot; bind fills it by casting the passed view to
     * LinearLayout.
     */
    private final LinearLayout rootView;

    public final MLocalNewsToolbarBinding localNewsToolbar;

    public final FrameLayout mLocalNewsContent;

    public final NestedScrollView mN3kContentScrollView;

    public final TouchInterceptorFrameLayout mN3kContentView;

    public final SwipeRefreshLayout mNewsListRefreshContainer;

    private MLocalN3kContainerBinding(LinearLayout rootView,
            MLocalNewsToolbarBinding localNewsToolbar, FrameLayout mLocalNewsContent,
            NestedScrollView mN3kContentScrollView, TouchInterceptorFrameLayout mN3kContentView,
            SwipeRefreshLayout mNewsListRefreshContainer) {
        this.rootView = rootView;
        this.localNewsToolbar = localNewsToolbar;
        this.mLocalNewsContent = mLocalNewsContent;
        this.mN3kContentScrollView = mN3kContentScrollView;
        this.mN3kContentView = mN3kContentView;
        this.mNewsListRefreshContainer = mNewsListRefreshContainer;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    public static MLocalN3kContainerBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attachToRoot false even when attachToParent is true, so parent only supplies
     * layout parameters, and the root is then added by hand; attachToParent true with a null
     * parent therefore fails at addView with a NullPointerException.
     */
    public static MLocalN3kContainerBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_local_n3k_container, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MLocalN3kContainerBinding bind(View rootView) {
        int id;
        // The labeled block sends every failed lookup to the same error path below, and id always
        // holds the ID tried last.
        missingId: {
            id = R.id.local_news_toolbar;
            View localNewsToolbar = ViewBindings.findChildViewById(rootView, id);
            // This check tests for presence, unlike the later ones; a null toolbar skips the whole
            // branch and falls through to the throw with id still set to local_news_toolbar.
            if (localNewsToolbar != null) {
                // The toolbar is bound before the other views are checked, so a view missing
                // inside the toolbar layout throws from MLocalNewsToolbarBinding.bind with that
                // inner ID.
                MLocalNewsToolbarBinding bindingLocalNewsToolbar = MLocalNewsToolbarBinding.bind(localNewsToolbar);
                id = R.id.m_local_news_content;
                FrameLayout mLocalNewsContent = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (mLocalNewsContent == null) {
                    break missingId;
                }

                id = R.id.m_n3k_content_scroll_view;
                NestedScrollView mN3kContentScrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
                if (mN3kContentScrollView == null) {
                    break missingId;
                }

                id = R.id.m_n3k_content_view;
                TouchInterceptorFrameLayout mN3kContentView =
                        (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(rootView, id);
                if (mN3kContentView == null) {
                    break missingId;
                }

                id = R.id.m_news_list_refresh_container;
                SwipeRefreshLayout mNewsListRefreshContainer =
                        (SwipeRefreshLayout) ViewBindings.findChildViewById(rootView, id);
                if (mNewsListRefreshContainer == null) {
                    break missingId;
                }

                // Throws ClassCastException if the root is not a LinearLayout.
                return new MLocalN3kContainerBinding((LinearLayout) rootView, bindingLocalNewsToolbar,
                        mLocalNewsContent, mN3kContentScrollView, mN3kContentView, mNewsListRefreshContainer);
            }
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
