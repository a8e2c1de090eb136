/*
 * Binds the springboard group separator layout, a LinearLayout root with one TextView. The inflate
 * methods create the layout and pass its root to bind, which finds the text view by id and throws
 * a NullPointerException naming the id if the view is absent.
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

public final class MSpringboardGroupSeparatorBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Set once in the constructor and never reassigned, so it always points into the view tree
     * this binding was built from.
     */
    @NonNull
    public final TextView mGroupSeparatorText;

    private MSpringboardGroupSeparatorBinding(@NonNull LinearLayout rootView,
            @NonNull TextView mGroupSeparatorText) {
        this.rootView = rootView;
        this.mGroupSeparatorText = mGroupSeparatorText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the full form with a null parent and attachToParent false.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MSpringboardGroupSeparatorBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False here means the inflater never attaches. A non-null parent still supplies layout
        // params, and the manual attach below needs that parent to be non-null.
        View root = inflater.inflate(R.layout.m_springboard_group_separator, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MSpringboardGroupSeparatorBinding bind(@NonNull View rootView) {
        int id;
        // A null lookup breaks out with id still set, so the error path can name the missing view.
        missingId: {
            id = R.id.m_group_separator_text;
            TextView mGroupSeparatorText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (mGroupSeparatorText == null) {
                break missingId;
            }

            // Throws ClassCastException if the root is not a LinearLayout.
            return new MSpringboardGroupSeparatorBinding((LinearLayout) rootView,
                    mGroupSeparatorText);
        }
        // getResourceName gives the readable name of the id for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
