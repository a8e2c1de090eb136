/*
 * Wraps the m_activity_legal_information layout, a LinearLayout root holding one required
 * TextView. Both inflate overloads end in bind, which finds that TextView by ID. It throws
 * NullPointerException with the view's resource name when the TextView is absent, and otherwise
 * returns a binding holding the root and the TextView.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityLegalInformationBinding {
    private final LinearLayout rootView;
    public final TextView legalInformationTextView;

    private MActivityLegalInformationBinding(LinearLayout rootView, TextView legalInformationTextView) {
        this.rootView = rootView;
        this.legalInformationTextView = legalInformationTextView;
    }

    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MActivityLegalInformationBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as the three-argument form with no parent and attachToParent false, so the result
        // is a detached LinearLayout.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MActivityLegalInformationBinding inflate(@NonNull LayoutInflater inflater,
                                                           @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the inflater from attaching; a true attachToParent then adds the
        // root through addView, which needs a non-null parent.
        View root = inflater.inflate(R.layout.m_activity_legal_information, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MActivityLegalInformationBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.legalInformationTextView;
            TextView legalInformationTextView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (legalInformationTextView == null) {
                break missingId;
            }

            return new MActivityLegalInformationBinding((LinearLayout) rootView, legalInformationTextView);
        }
        // Reached only when the lookup above fails; id still holds the legalInformationTextView
        // ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
