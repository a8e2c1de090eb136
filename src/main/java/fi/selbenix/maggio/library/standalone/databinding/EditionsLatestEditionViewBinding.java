/*
 * Wraps an inflated editions_latest_edition_view tree in typed fields: a loading progress frame, a
 * cover image, description and title labels and a download or read button. inflate builds the tree
 * and passes it to bind, which looks up the five required children in order and stops at the first
 * one missing, throwing with its resource name; otherwise the private constructor stores them in
 * final fields.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
 * Holds the views of the editions_latest_edition_view layout: the latest edition row of a product page.
 */
public final class EditionsLatestEditionViewBinding implements ViewBinding {
    /**
     * Root of the layout; bind casts the given view to LinearLayout, so binding a view of another
     * type throws ClassCastException.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final FrameLayout issueLoadingProgress;

    @NonNull
    public final ImageView latestEditionCover;

    @NonNull
    public final TextView latestEditionDescription;

    @NonNull
    public final Button latestEditionDownloadReadButton;

    @NonNull
    public final TextView latestEditionTitle;

    private EditionsLatestEditionViewBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout issueLoadingProgress, @NonNull ImageView latestEditionCover, @NonNull TextView latestEditionDescription, @NonNull Button latestEditionDownloadReadButton, @NonNull TextView latestEditionTitle) {
        this.rootView = rootView;
        this.issueLoadingProgress = issueLoadingProgress;
        this.latestEditionCover = latestEditionCover;
        this.latestEditionDescription = latestEditionDescription;
        this.latestEditionDownloadReadButton = latestEditionDownloadReadButton;
        this.latestEditionTitle = latestEditionTitle;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root's layout_ attributes are not turned into layout
        // params and the view is left unattached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EditionsLatestEditionViewBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // attachToParent is never passed to the inflater: inflating with true would return parent
        // instead of the layout root, which bind needs; a true value needs a non-null parent for
        // addView.
        View root = inflater.inflate(R.layout.editions_latest_edition_view, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static EditionsLatestEditionViewBinding bind(@NonNull View rootView) {
        int id;
        // A labelled block instead of nested ifs: each break jumps past the return to the error
        // code, with id still set to the view that was not found.
        missingId: {
            id = R.id.issue_loading_progress;
            FrameLayout issueLoadingProgress = ViewBindings.findChildViewById(rootView, id);
            if (issueLoadingProgress == null) {
                break missingId;
            }

            id = R.id.latest_edition_cover;
            ImageView latestEditionCover = ViewBindings.findChildViewById(rootView, id);
            if (latestEditionCover == null) {
                break missingId;
            }

            id = R.id.latest_edition_description;
            TextView latestEditionDescription = ViewBindings.findChildViewById(rootView, id);
            if (latestEditionDescription == null) {
                break missingId;
            }

            id = R.id.latest_edition_download_read_button;
            Button latestEditionDownloadReadButton = ViewBindings.findChildViewById(rootView, id);
            if (latestEditionDownloadReadButton == null) {
                break missingId;
            }

            id = R.id.latest_edition_title;
            TextView latestEditionTitle = ViewBindings.findChildViewById(rootView, id);
            if (latestEditionTitle == null) {
                break missingId;
            }

            return new EditionsLatestEditionViewBinding((LinearLayout) rootView, issueLoadingProgress, latestEditionCover, latestEditionDescription, latestEditionDownloadReadButton, latestEditionTitle);
        }
        // getResourceName gives the full package:type/entry name of the ID, so for the cover the
        // message would end in id/latest_edition_cover.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
