/*
 * Wraps the m_editorial_picks_group layout with a typed reference to its root, an
 * EditorialPicksGroupView, and to the GridLayout inside it. inflate builds the view tree and hands
 * it to bind, which looks up the grid by id and throws with that id's name if it is missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.EditorialPicksGroupView;

import androidx.viewbinding.ViewBindings;

public final class MEditorialPicksGroupBinding {
    /**
     * The root is held as EditorialPicksGroupView, so getRoot returns that type directly and
     * callers need no cast.
     */
    @NonNull
    private final EditorialPicksGroupView rootView;

    @NonNull
    public final GridLayout mEditorialPicksGroupGrid;

    private MEditorialPicksGroupBinding(@NonNull EditorialPicksGroupView rootView,
            @NonNull GridLayout mEditorialPicksGroupGrid) {
        this.rootView = rootView;
        this.mEditorialPicksGroupGrid = mEditorialPicksGroupGrid;
    }

    @NonNull
    public EditorialPicksGroupView getRoot() {
        return rootView;
    }

    @NonNull
    public static MEditorialPicksGroupBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MEditorialPicksGroupBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing parent with false gives the root layout params for parent without attaching it;
        // the attach is done by hand next.
        View root = inflater.inflate(R.layout.m_editorial_picks_group, parent, false);
        // parent must be non-null whenever attachToParent is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MEditorialPicksGroupBinding bind(@NonNull View rootView) {
        // Leaves the block with the id of the first required child view that is missing.
        int id;
        missingId: {
            id = R.id.m_editorial_picks_group_grid;
            GridLayout mEditorialPicksGroupGrid = (GridLayout) ViewBindings.findChildViewById(rootView, id);
            if (mEditorialPicksGroupGrid == null) {
                break missingId;
            }

            // The root is cast only after the grid is found, so a root of any other type throws
            // ClassCastException here.
            return new MEditorialPicksGroupBinding((EditorialPicksGroupView) rootView,
                    mEditorialPicksGroupGrid);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
