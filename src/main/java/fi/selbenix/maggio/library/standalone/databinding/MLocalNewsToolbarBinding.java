/*
 * Wraps the m_local_news_toolbar layout, a RelativeLayout root holding an edit button and a title
 * text. The inflate overloads create the tree, and bind resolves the two children by ID. The
 * container field is the root itself, so the binding makes only two lookups.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MLocalNewsToolbarBinding {
    private final RelativeLayout rootView;

    /**
     * Same object as rootView: bind assigns it from a cast of the root rather than from a lookup,
     * so it can never be reported missing.
     */
    public final RelativeLayout mArticlesTopBarContainer;

    public final Button mLocalNewsEditButton;

    public final TextView mLocalNewsTitle;

    private MLocalNewsToolbarBinding(RelativeLayout rootView,
            RelativeLayout mArticlesTopBarContainer, Button mLocalNewsEditButton,
            TextView mLocalNewsTitle) {
        this.rootView = rootView;
        this.mArticlesTopBarContainer = mArticlesTopBarContainer;
        this.mLocalNewsEditButton = mLocalNewsEditButton;
        this.mLocalNewsTitle = mLocalNewsTitle;
    }

    public RelativeLayout getRoot() {
        return rootView;
    }

    public static MLocalNewsToolbarBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation never attaches directly; the root is added through addView only when
     * attachToParent is true, which then needs a non-null parent.
     */
    public static MLocalNewsToolbarBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_local_news_toolbar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MLocalNewsToolbarBinding bind(View rootView) {
        int id;
        missingId: {
            // This cast runs before any lookup, so a root of another type throws
            // ClassCastException ahead of any missing-ID error.
            RelativeLayout mArticlesTopBarContainer = (RelativeLayout) rootView;

            id = R.id.m_local_news_edit_button;
            Button mLocalNewsEditButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsEditButton == null) {
                break missingId;
            }

            id = R.id.m_local_news_title;
            TextView mLocalNewsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mLocalNewsTitle == null) {
                break missingId;
            }

            return new MLocalNewsToolbarBinding((RelativeLayout) rootView,
                    mArticlesTopBarContainer, mLocalNewsEditButton, mLocalNewsTitle);
        }
        // Reached only through break; id is the button or title ID, whichever lookup returned null
        // first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
