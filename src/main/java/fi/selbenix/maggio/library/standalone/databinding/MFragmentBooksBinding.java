/*
 * Wraps the inflated m_fragment_books layout, whose only bound view is its FrameLayout root, with
 * no child views to look up by id. Both inflate overloads inflate it unattached and hand it to
 * bind, which checks and casts the root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Holds the views of the m_fragment_books layout: the books container, an empty frame the books module fills.
 */
public final class MFragmentBooksBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    private MFragmentBooksBinding(@NonNull FrameLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MFragmentBooksBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MFragmentBooksBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.m_fragment_books, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MFragmentBooksBinding bind(@NonNull View rootView) {
        // With no child lookups there is no missing-view case here, so the only failure reported
        // by name is a null root.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        // The cast throws ClassCastException if the layout root is not a FrameLayout.
        return new MFragmentBooksBinding((FrameLayout) rootView);
    }
}
