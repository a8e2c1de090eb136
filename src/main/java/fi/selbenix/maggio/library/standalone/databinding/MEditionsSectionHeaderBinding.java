/*
 * Wraps the m_editions_section_header layout with typed references to its LinearLayout root, an
 * indicator image and a title text. inflate builds the view tree and hands it to bind, and bind
 * can also be called on an existing tree. bind finds both children by id and throws, naming the
 * first missing id, if either is absent.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MEditionsSectionHeaderBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView mSectionIndicator;

    @NonNull
    public final TextView mSectionTitle;

    private MEditionsSectionHeaderBinding(@NonNull LinearLayout rootView,
            @NonNull ImageView mSectionIndicator, @NonNull TextView mSectionTitle) {
        this.rootView = rootView;
        this.mSectionIndicator = mSectionIndicator;
        this.mSectionTitle = mSectionTitle;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MEditionsSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false gives the root layout params suited to parent without
        // attaching it; attaching is done by hand below.
        View root = inflater.inflate(R.layout.m_editions_section_header, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MEditionsSectionHeaderBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required child view that is missing.
        int id;
        missingId: {
            // The indicator is checked before the title, so if both are missing the error names
            // the indicator's id.
            id = R.id.m_section_indicator;
            ImageView mSectionIndicator = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mSectionIndicator == null) {
                break missingId;
            }

            id = R.id.m_section_title;
            TextView mSectionTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mSectionTitle == null) {
                break missingId;
            }

            // The root is cast only after both lookups succeed; a root that is not a LinearLayout
            // throws ClassCastException here.
            return new MEditionsSectionHeaderBinding((LinearLayout) rootView, mSectionIndicator,
                    mSectionTitle);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
