/*
 * Wraps the m_articles_top_bar_content layout in an object holding typed references to its root
 * and to four views inside it. inflate builds the view tree and passes it straight to bind, and a
 * caller with an existing tree can call bind directly. bind finds each child by id in a fixed
 * order and builds the object only when every one is present; otherwise it throws with the
 * resource name of the first id it could not find.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, because the constructor is private, and every field is final, so
 * the references stay tied to one view tree.
 */
public final class MArticlesTopBarContentBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * This is the same object as the root view; bind takes it by casting the root instead of
     * looking it up by id.
     */
    @NonNull
    public final LinearLayout mArticlesTopBarContainer;

    @NonNull
    public final ImageButton mArticlesTopScrollBarBackButton;

    @NonNull
    public final Button mArticlesTopScrollBarCloseButton;

    @NonNull
    public final ImageButton mArticlesTopScrollBarShareArticleButton;

    @NonNull
    public final TextView mArticlesTopScrollBarTitle;

    /**
     * The back and share buttons are both ImageButton parameters, so swapping their order still
     * compiles but points each field at the other button.
     */
    private MArticlesTopBarContentBinding(@NonNull LinearLayout rootView,
            @NonNull LinearLayout mArticlesTopBarContainer,
            @NonNull ImageButton mArticlesTopScrollBarBackButton,
            @NonNull Button mArticlesTopScrollBarCloseButton,
            @NonNull ImageButton mArticlesTopScrollBarShareArticleButton,
            @NonNull TextView mArticlesTopScrollBarTitle) {
        this.rootView = rootView;
        this.mArticlesTopBarContainer = mArticlesTopBarContainer;
        this.mArticlesTopScrollBarBackButton = mArticlesTopScrollBarBackButton;
        this.mArticlesTopScrollBarCloseButton = mArticlesTopScrollBarCloseButton;
        this.mArticlesTopScrollBarShareArticleButton = mArticlesTopScrollBarShareArticleButton;
        this.mArticlesTopScrollBarTitle = mArticlesTopScrollBarTitle;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MArticlesTopBarContentBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater give the new root layout params suited to
        // parent without attaching it; attaching is done by hand just below.
        View root = inflater.inflate(R.layout.m_articles_top_bar_content, parent, false);
        // When attachToParent is true, parent must not be null, since addView is then called on
        // it.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MArticlesTopBarContentBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required child view that is missing.
        int id;
        missingId: {
            // A root that is not a LinearLayout fails this cast with ClassCastException before any
            // child is looked up.
            LinearLayout mArticlesTopBarContainer = (LinearLayout) rootView;

            // If both the back button and the title are missing, the exception names only the back
            // button's id, because it is checked first.
            id = R.id.m_articles_top_scroll_bar_back_button;
            ImageButton mArticlesTopScrollBarBackButton = (ImageButton) ViewBindings.findChildViewById(rootView, id);
            if (mArticlesTopScrollBarBackButton == null) {
                break missingId;
            }

            id = R.id.m_articles_top_scroll_bar_close_button;
            Button mArticlesTopScrollBarCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mArticlesTopScrollBarCloseButton == null) {
                break missingId;
            }

            id = R.id.m_articles_top_scroll_bar_share_article_button;
            ImageButton mArticlesTopScrollBarShareArticleButton = (ImageButton) ViewBindings.findChildViewById(rootView,
                    id);
            if (mArticlesTopScrollBarShareArticleButton == null) {
                break missingId;
            }

            id = R.id.m_articles_top_scroll_bar_title;
            TextView mArticlesTopScrollBarTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mArticlesTopScrollBarTitle == null) {
                break missingId;
            }

            return new MArticlesTopBarContentBinding((LinearLayout) rootView, mArticlesTopBarContainer,
                    mArticlesTopScrollBarBackButton, mArticlesTopScrollBarCloseButton,
                    mArticlesTopScrollBarShareArticleButton, mArticlesTopScrollBarTitle);
        }
        // id still holds the id that failed, and getResourceName turns it into a
        // package:type/entry name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
