/*
 * Gives typed access to the six required views of the m_news_swiper layout: an AppBarLayout, a
 * ToolbarScrollIndicator and four FrameLayout containers under a FrameLayout root. The inflate
 * overloads build the view tree and pass it to bind. bind resolves each ID in turn and constructs
 * the binding only when all six are found. The first missing view aborts bind with a
 * NullPointerException carrying its resource name, so no partly filled binding is returned.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.material.appbar.AppBarLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.ToolbarScrollIndicator;

import androidx.viewbinding.ViewBindings;

public final class MNewsSwiperBinding {
    /**
     * Private; getRoot returns it typed as FrameLayout.
     */
    private final FrameLayout rootView;

    public final AppBarLayout appbar;

    public final FrameLayout loadContentFromLinkIndicator;

    public final FrameLayout mArticlesSwiperviewContainer;

    public final ToolbarScrollIndicator mArticlesToolbarScrollindicator;

    public final FrameLayout mOverlayContainer;

    public final FrameLayout mTopBarContainer;

    private MNewsSwiperBinding(FrameLayout rootView, AppBarLayout appbar,
            FrameLayout loadContentFromLinkIndicator, FrameLayout mArticlesSwiperviewContainer,
            ToolbarScrollIndicator mArticlesToolbarScrollindicator, FrameLayout mOverlayContainer,
            FrameLayout mTopBarContainer) {
        this.rootView = rootView;
        this.appbar = appbar;
        this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
        this.mArticlesSwiperviewContainer = mArticlesSwiperviewContainer;
        this.mArticlesToolbarScrollindicator = mArticlesToolbarScrollindicator;
        this.mOverlayContainer = mOverlayContainer;
        this.mTopBarContainer = mTopBarContainer;
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static MNewsSwiperBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent may be null only when attachToParent is false; otherwise parent.addView dereferences
     * it.
     */
    public static MNewsSwiperBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_news_swiper, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MNewsSwiperBinding bind(View rootView) {
        int id;
        // Each failed check breaks to the shared throw below, with id still holding the ID just
        // tried.
        missingId: {
            // Lookups run in this order: appbar, link indicator, swiper container, scroll
            // indicator, overlay container, top bar container. When two are missing, only the
            // earlier one in this order is reported.
            id = R.id.appbar;
            AppBarLayout appbar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appbar == null) {
                break missingId;
            }

            id = R.id.loadContentFromLinkIndicator;
            FrameLayout loadContentFromLinkIndicator = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (loadContentFromLinkIndicator == null) {
                break missingId;
            }

            id = R.id.m_articles_swiperview_container;
            FrameLayout mArticlesSwiperviewContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mArticlesSwiperviewContainer == null) {
                break missingId;
            }

            id = R.id.m_articles_toolbar_scrollindicator;
            // The cast to ToolbarScrollIndicator fails with ClassCastException if a view with this
            // ID has another type.
            ToolbarScrollIndicator mArticlesToolbarScrollindicator =
                    (ToolbarScrollIndicator) ViewBindings.findChildViewById(rootView, id);
            if (mArticlesToolbarScrollindicator == null) {
                break missingId;
            }

            id = R.id.m_overlay_container;
            FrameLayout mOverlayContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mOverlayContainer == null) {
                break missingId;
            }

            id = R.id.m_top_bar_container;
            FrameLayout mTopBarContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mTopBarContainer == null) {
                break missingId;
            }

            // The root cast runs only after every lookup succeeds.
            return new MNewsSwiperBinding((FrameLayout) rootView, appbar, loadContentFromLinkIndicator,
                    mArticlesSwiperviewContainer, mArticlesToolbarScrollindicator, mOverlayContainer,
                    mTopBarContainer);
        }
        // For example, a layout missing only the top bar container reaches here with id set to
        // m_top_bar_container.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
