/*
 * Binds the springboard tabs layout: a LinearLayout root holding one required RecyclerView with id
 * m_springboard_grid. inflate creates the layout and hands it to bind, which alone calls the
 * private constructor. bind throws a NullPointerException naming the grid's id when the grid is
 * not found under the root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSpringboardTabsBinding {
    private final LinearLayout rootView;
    public final RecyclerView mSpringboardGrid;

    private MFragmentSpringboardTabsBinding(LinearLayout linearLayout, RecyclerView recyclerView) {
        this.rootView = linearLayout;
        this.mSpringboardGrid = recyclerView;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentSpringboardTabsBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static MFragmentSpringboardTabsBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflated unattached and added to the parent only when z is true, so the result is the
        // layout's own root. When z is true the parent must be non-null.
        View inflate = layoutInflater.inflate(R.layout.m_fragment_springboard_tabs, viewGroup, false);
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static MFragmentSpringboardTabsBinding bind(View view) {
        int id = R.id.m_springboard_grid;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
        if (recyclerView != null) {
            // The root is cast to LinearLayout only after the grid has been found.
            return new MFragmentSpringboardTabsBinding((LinearLayout) view, recyclerView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
