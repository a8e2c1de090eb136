/*
 * Wraps one inflated bookmark_cell view tree in typed fields, so callers reach the image, the name
 * label and the selection overlay without calling findViewById. Either inflate method builds the
 * tree and hands it to bind, which looks up the three required children in turn and throws if any
 * is absent; the fields are set once in the private constructor and never change.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Holds the views of the bookmark_cell layout: one bookmark cell of the edition bookmarks grid.
 */
public final class BookmarkCellBinding implements ViewBinding {
    /**
     * The inflated layout's top view; bind casts it, so the layout root must be a FrameLayout.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView mImage;

    @NonNull
    public final TextView mName;

    @NonNull
    public final LinearLayout mSelectedIssueOverlay;

    private BookmarkCellBinding(@NonNull FrameLayout rootView, @NonNull ImageView mImage, @NonNull TextView mName, @NonNull LinearLayout mSelectedIssueOverlay) {
        this.rootView = rootView;
        this.mImage = mImage;
        this.mName = mName;
        this.mSelectedIssueOverlay = mSelectedIssueOverlay;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static BookmarkCellBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static BookmarkCellBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent but false lets the inflater build layout params from parent without
        // attaching; attaching is done just below so bind still receives the cell itself, not
        // parent.
        View root = inflater.inflate(R.layout.bookmark_cell, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static BookmarkCellBinding bind(@NonNull View rootView) {
        int id;
        // id always holds the ID being searched, so when a break leaves the block the exception
        // below names the first missing view.
        missingId: {
            id = R.id.m_image;
            ImageView mImage = ViewBindings.findChildViewById(rootView, id);
            if (mImage == null) {
                break missingId;
            }

            id = R.id.m_name;
            TextView mName = ViewBindings.findChildViewById(rootView, id);
            if (mName == null) {
                break missingId;
            }

            id = R.id.m_selected_issue_overlay;
            LinearLayout mSelectedIssueOverlay = ViewBindings.findChildViewById(rootView, id);
            if (mSelectedIssueOverlay == null) {
                break missingId;
            }

            return new BookmarkCellBinding((FrameLayout) rootView, mImage, mName, mSelectedIssueOverlay);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
