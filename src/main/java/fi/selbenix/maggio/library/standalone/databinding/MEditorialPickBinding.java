/*
 * Wraps the m_editorial_pick layout with typed references to its LinearLayout root, an image and a
 * name text. inflate builds the view tree and passes it to bind, which finds both children by id
 * and throws with the first missing id if either is absent.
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

public final class MEditorialPickBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageView mImage;

    @NonNull
    public final TextView mName;

    private MEditorialPickBinding(@NonNull LinearLayout rootView, @NonNull ImageView mImage,
            @NonNull TextView mName) {
        this.rootView = rootView;
        this.mImage = mImage;
        this.mName = mName;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MEditorialPickBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MEditorialPickBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false lets the inflater give the root layout params suited to parent
        // without attaching it; attaching is done by hand below.
        View root = inflater.inflate(R.layout.m_editorial_pick, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MEditorialPickBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required child view that is missing.
        int id;
        missingId: {
            // The image is checked before the name, so if both are absent only the image's id is
            // reported.
            id = R.id.m_image;
            ImageView mImage = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (mImage == null) {
                break missingId;
            }

            id = R.id.m_name;
            TextView mName = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mName == null) {
                break missingId;
            }

            // The root is cast only after both lookups succeed, so a root that is not a
            // LinearLayout throws ClassCastException here.
            return new MEditorialPickBinding((LinearLayout) rootView, mImage, mName);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
