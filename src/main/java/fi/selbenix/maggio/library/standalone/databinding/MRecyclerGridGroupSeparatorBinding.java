/*
 * Binds the recycler grid group separator layout, a LinearLayout root holding one TextView. The
 * inflate methods create the layout and pass its root to bind. bind finds the text view by id and
 * throws NullPointerException, naming the id, if the view is absent.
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

public final class MRecyclerGridGroupSeparatorBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView mGroupSeparatorText;

    private MRecyclerGridGroupSeparatorBinding(@NonNull LinearLayout rootView, @NonNull TextView mGroupSeparatorText) {
        this.rootView = rootView;
        // Fixed at construction, like the root, so one instance stays tied to one inflated view
        // tree.
        this.mGroupSeparatorText = mGroupSeparatorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MRecyclerGridGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with a null parent and no attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MRecyclerGridGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching the root. Attaching happens below only
        // when asked, and it dereferences parent, so parent must be non-null when attachToParent
        // is true.
        View root = inflater.inflate(R.layout.m_recycler_grid_group_separator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MRecyclerGridGroupSeparatorBinding bind(@NonNull View rootView) {
        int id;
        // The labelled block lets a failed lookup jump past the return to the shared error path
        // below. id still holds the id that was being searched for at that point.
        missingId: {
            id = R.id.m_group_separator_text;
            TextView mGroupSeparatorText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mGroupSeparatorText == null) {
                break missingId;
            }

            // rootView must itself be a LinearLayout, or this cast throws ClassCastException.
            return new MRecyclerGridGroupSeparatorBinding((LinearLayout) rootView,
                    mGroupSeparatorText);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
