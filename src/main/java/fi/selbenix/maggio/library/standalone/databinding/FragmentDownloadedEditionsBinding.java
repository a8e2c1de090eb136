/*
 * Wraps an inflated fragment_downloaded_editions tree: a list of downloaded editions and a text
 * view with the platform empty ID. Both inflate paths end in bind, which finds the two children in
 * order and throws naming the first absent one, else stores them with the FrameLayout root.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fi.selbenix.maggio.library.standalone.R;

/**
 * Holds the views of the fragment_downloaded_editions layout: the downloaded editions screen.
 */
public final class FragmentDownloadedEditionsBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    /**
     * Found by android.R.id.empty, the platform's ID, not one from the app's own R class.
     */
    @NonNull
    public final TextView empty;

    @NonNull
    public final RecyclerView recyclerView;

    private FragmentDownloadedEditionsBinding(@NonNull FrameLayout rootView, @NonNull TextView empty, @NonNull RecyclerView recyclerView) {
        this.rootView = rootView;
        this.empty = empty;
        this.recyclerView = recyclerView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentDownloadedEditionsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentDownloadedEditionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only for layout params; attaching here would make the inflater return
        // parent, not the layout root.
        View root = inflater.inflate(R.layout.fragment_downloaded_editions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentDownloadedEditionsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = android.R.id.empty;
            TextView empty = ViewBindings.findChildViewById(rootView, id);
            if (empty == null) {
                break missingId;
            }

            // Searched only once the empty view was found, so a layout lacking both reports only
            // the empty view.
            id = R.id.recycler_view;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) {
                break missingId;
            }

            return new FragmentDownloadedEditionsBinding((FrameLayout) rootView, empty, recyclerView);
        }
        // Reached only by a break, when id is the ID whose lookup gave null.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
