/*
 * Wraps the search-news screen layout. It inflates the layout, finds its six required child views
 * by id, and holds them in public final fields together with the LinearLayout root. Both inflate
 * methods end in bind, which is the only path to the private constructor, so every instance has
 * all seven references set. bind checks the children one at a time in a fixed order and stops at
 * the first one that is absent, throwing a NullPointerException that names that id.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.SearchView;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import fi.selbenix.maggio.library.news.TouchInterceptorFrameLayout;
import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSearchNewsBinding {
    /**
     * Kept private and exposed through getRoot, which returns the same view that was passed to
     * bind.
     */
    private final LinearLayout rootView;
    public final NestedScrollView mN3kContentScrollView;
    public final TouchInterceptorFrameLayout mN3kContentView;
    public final SwipeRefreshLayout mNewsListRefreshContainer;
    public final Button mSearchCloseButton;
    public final SearchView mSearchNewsSearchView;
    public final LinearLayout mSearchToolbar;

    private MFragmentSearchNewsBinding(LinearLayout linearLayout, NestedScrollView nestedScrollView, TouchInterceptorFrameLayout touchInterceptorFrameLayout, SwipeRefreshLayout swipeRefreshLayout, Button button, SearchView searchView, LinearLayout linearLayout2) {
        this.rootView = linearLayout;
        this.mN3kContentScrollView = nestedScrollView;
        this.mN3kContentView = touchInterceptorFrameLayout;
        this.mNewsListRefreshContainer = swipeRefreshLayout;
        this.mSearchCloseButton = button;
        this.mSearchNewsSearchView = searchView;
        this.mSearchToolbar = linearLayout2;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Inflates with no parent, so the root's layout attributes get no parent to resolve against
     * and the view is left unattached for the caller to place.
     */
    public static MFragmentSearchNewsBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static MFragmentSearchNewsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Always inflates with attachToRoot false, even when a parent is given. The parent only
        // supplies layout params, and attaching is done explicitly below so that the returned root
        // is the inflated view itself rather than the parent.
        View inflate = layoutInflater.inflate(R.layout.m_fragment_search_news, viewGroup, false);
        // When z is true the parent must be non-null, because addView is called on it directly.
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static MFragmentSearchNewsBinding bind(View view) {
        // holds the id of the view currently being looked up, for the error message
        int id = R.id.m_n3k_content_scroll_view;
        // Lookups run in field order, and each is reached only if every earlier one found its
        // view. So the value left in id at the throw below is the first missing one.
        NestedScrollView nestedScrollView = (NestedScrollView) ViewBindings.findChildViewById(view, id);
        if (nestedScrollView != null) {
            id = R.id.m_n3k_content_view;
            TouchInterceptorFrameLayout touchInterceptorFrameLayout = (TouchInterceptorFrameLayout) ViewBindings.findChildViewById(view, id);
            if (touchInterceptorFrameLayout != null) {
                id = R.id.m_news_list_refresh_container;
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) ViewBindings.findChildViewById(view, id);
                if (swipeRefreshLayout != null) {
                    id = R.id.m_search_close_button;
                    Button button = (Button) ViewBindings.findChildViewById(view, id);
                    if (button != null) {
                        id = R.id.m_search_news_search_view;
                        SearchView searchView = (SearchView) ViewBindings.findChildViewById(view, id);
                        if (searchView != null) {
                            id = R.id.m_search_toolbar;
                            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                            if (linearLayout != null) {
                                // The root is cast only after all six children are found, so a
                                // root that is not a LinearLayout fails with ClassCastException
                                // rather than with the missing-view exception.
                                return new MFragmentSearchNewsBinding((LinearLayout) view, nestedScrollView, touchInterceptorFrameLayout, swipeRefreshLayout, button, searchView, linearLayout);
                            }
                        }
                    }
                }
            }
        }
        // Reached when any lookup returned null. For example, if the close button is absent, the
        // three views before it are found, id was last set to m_search_close_button, and
        // getResourceName turns that into the full resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
