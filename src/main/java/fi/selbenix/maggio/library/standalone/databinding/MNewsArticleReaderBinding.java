/*
 * Holds typed references to the five required children of the m_news_article_reader layout: four
 * FrameLayout containers and the tab bar, which is wrapped in a nested
 * MButtonsTabbarContentBinding. Callers get an instance from inflate or bind. bind looks up each
 * ID in a fixed order and stops at the first absent one with a NullPointerException naming it. The
 * root is kept as a RelativeLayout and returned by getRoot.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MNewsArticleReaderBinding {
    private final RelativeLayout rootView;

    public final FrameLayout loadContentFromLinkIndicator;

    public final FrameLayout mArticleContainer;

    public final FrameLayout mOverlayContainer;

    public final FrameLayout mPaymeterContainer;

    /**
     * A nested binding rather than a raw view; bind builds it by passing the found tab bar view to
     * MButtonsTabbarContentBinding.bind.
     */
    public final MButtonsTabbarContentBinding mTabbarContent;

    private MNewsArticleReaderBinding(RelativeLayout rootView,
            FrameLayout loadContentFromLinkIndicator, FrameLayout mArticleContainer,
            FrameLayout mOverlayContainer, FrameLayout mPaymeterContainer,
            MButtonsTabbarContentBinding mTabbarContent) {
        this.rootView = rootView;
        this.loadContentFromLinkIndicator = loadContentFromLinkIndicator;
        this.mArticleContainer = mArticleContainer;
        this.mOverlayContainer = mOverlayContainer;
        this.mPaymeterContainer = mPaymeterContainer;
        this.mTabbarContent = mTabbarContent;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static MNewsArticleReaderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The root is never attached during inflation; if attachToParent is true it is added through
     * parent.addView, which needs a non-null parent.
     */
    public static MNewsArticleReaderBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_news_article_reader, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MNewsArticleReaderBinding bind(View rootView) {
        // id is overwritten before each lookup, so after a break it names the view that was
        // missing. For example, if the overlay container is absent, the message reports
        // m_overlay_container even though two earlier lookups succeeded.
        int id;
        missingId: {
            id = R.id.loadContentFromLinkIndicator;
            FrameLayout loadContentFromLinkIndicator = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (loadContentFromLinkIndicator == null) {
                break missingId;
            }

            id = R.id.m_article_container;
            FrameLayout mArticleContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mArticleContainer == null) {
                break missingId;
            }

            id = R.id.m_overlay_container;
            FrameLayout mOverlayContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mOverlayContainer == null) {
                break missingId;
            }

            id = R.id.m_paymeter_container;
            FrameLayout mPaymeterContainer = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (mPaymeterContainer == null) {
                break missingId;
            }

            id = R.id.m_tabbar_content;
            // Looked up as a plain View, with no cast; the nested binding below takes the view as
            // it is.
            View mTabbarContent = ViewBindings.findChildViewById(rootView, id);
            if (mTabbarContent == null) {
                break missingId;
            }
            // Runs only after the tab bar view is confirmed present; any failure inside it is
            // thrown from the nested bind, not reported by this method's message.
            MButtonsTabbarContentBinding binding_mTabbarContent = MButtonsTabbarContentBinding.bind(mTabbarContent);

            // The root cast runs only after every lookup has succeeded.
            return new MNewsArticleReaderBinding((RelativeLayout) rootView,
                    loadContentFromLinkIndicator, mArticleContainer, mOverlayContainer,
                    mPaymeterContainer, binding_mTabbarContent);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
