/*
 * Binds the table-of-contents entry layout, a LinearLayout root with a page number label and a
 * title label. The inflate methods create the layout and pass its root to bind. bind finds the
 * page number label first and the title second, and throws on the first one that is missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MTocEntryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Set once in the constructor. Like the title field, it is never null once the binding exists.
     */
    @NonNull
    public final TextView mTocEntryPageNumberLabel;

    @NonNull
    public final TextView mTocEntryTitleLabel;

    private MTocEntryBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mTocEntryPageNumberLabel, @NonNull TextView mTocEntryTitleLabel) {
        this.rootView = rootView;
        this.mTocEntryPageNumberLabel = mTocEntryPageNumberLabel;
        this.mTocEntryTitleLabel = mTocEntryTitleLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MTocEntryBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent and no attaching. The caller places the returned root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MTocEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False keeps the inflater from attaching. The given parent is used for layout params, and
        // the attach below requires it to be non-null when attachToParent is true.
        View root = inflater.inflate(R.layout.m_toc_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MTocEntryBinding bind(@NonNull View rootView) {
        int id;
        // Because the page number lookup runs first, a layout missing both labels reports only the
        // page number id.
        missingId: {
            id = R.id.m_toc_entry_page_number_label;
            TextView mTocEntryPageNumberLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mTocEntryPageNumberLabel == null) {
                break missingId;
            }

            id = R.id.m_toc_entry_title_label;
            TextView mTocEntryTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mTocEntryTitleLabel == null) {
                break missingId;
            }

            // Reached only when both labels were found. The cast throws ClassCastException for a
            // root that is not a LinearLayout.
            return new MTocEntryBinding((LinearLayout) rootView, mTocEntryPageNumberLabel,
                    mTocEntryTitleLabel);
        }
        // getResourceName turns the stored id into its resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
