/*
 * Binds the tab entry layout, a LinearLayout root holding one title TextView. The inflate methods
 * create the layout and pass its root to bind, which finds the label by id and builds the binding,
 * or throws naming the missing id.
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

public final class MTabEntryBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Fixed at construction, so the binding always refers to the label in its own view tree.
     */
    @NonNull
    public final TextView mTabEntryTitleLabel;

    private MTabEntryBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mTabEntryTitleLabel) {
        this.rootView = rootView;
        this.mTabEntryTitleLabel = mTabEntryTitleLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, leaving the root detached and without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MTabEntryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is not asked to attach. The manual attach below runs only for a true
        // attachToParent and then needs a non-null parent.
        View root = inflater.inflate(R.layout.m_tab_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MTabEntryBinding bind(@NonNull View rootView) {
        int id;
        // id is set before the search, so a null result breaks out with id naming the absent
        // label.
        missingId: {
            id = R.id.m_tab_entry_title_label;
            TextView mTabEntryTitleLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mTabEntryTitleLabel == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new MTabEntryBinding((LinearLayout) rootView, mTabEntryTitleLabel);
        }
        // Resolves the id to its resource name for the message of the NullPointerException.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
