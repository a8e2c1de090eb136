/*
 * Binds the scroll indicator layout: a RelativeLayout root, also exposed as mTopScrollBar, with an
 * indicator view and a background view under it. The inflate methods create the layout and pass
 * its root to bind. bind looks up the two children by id, throws if either is missing, and reuses
 * the root for the third field.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MScrollIndicatorViewBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * Held as a plain View, so the layout may use any view type under this id without a cast
     * failing.
     */
    @NonNull
    public final View mScrollIndicator;

    @NonNull
    public final View mScrollIndicatorBackground;

    /**
     * Set to the root itself rather than found by id, so it is the same object getRoot returns.
     */
    @NonNull
    public final RelativeLayout mTopScrollBar;

    private MScrollIndicatorViewBinding(@NonNull RelativeLayout rootView,
            @NonNull View mScrollIndicator, @NonNull View mScrollIndicatorBackground,
            @NonNull RelativeLayout mTopScrollBar) {
        this.rootView = rootView;
        this.mScrollIndicator = mScrollIndicator;
        this.mScrollIndicatorBackground = mScrollIndicatorBackground;
        this.mTopScrollBar = mTopScrollBar;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root stays detached and gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MScrollIndicatorViewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is never asked to attach. Attaching is done below, which requires a
        // non-null parent whenever attachToParent is true.
        View root = inflater.inflate(R.layout.m_scroll_indicator_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MScrollIndicatorViewBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out with id still naming the view it was searching for. That
        // id feeds the error path after the block.
        missingId: {
            id = R.id.m_scroll_indicator;
            // No cast is applied, unlike the other lookups, because the field type is View.
            View mScrollIndicator = ViewBindings.findChildViewById(rootView, id);
            if (mScrollIndicator == null) {
                break missingId;
            }

            id = R.id.m_scroll_indicator_background;
            View mScrollIndicatorBackground = ViewBindings.findChildViewById(rootView, id);
            if (mScrollIndicatorBackground == null) {
                break missingId;
            }

            // Assigned after the lookups, so a non-RelativeLayout root throws ClassCastException
            // only when both children exist.
            RelativeLayout mTopScrollBar = (RelativeLayout) rootView;

            return new MScrollIndicatorViewBinding((RelativeLayout) rootView, mScrollIndicator,
                    mScrollIndicatorBackground, mTopScrollBar);
        }
        // Converts the id to its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
