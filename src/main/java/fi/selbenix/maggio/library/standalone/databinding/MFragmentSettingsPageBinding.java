/*
 * Binds the settings page layout into one object whose public fields reference its FrameLayout,
 * Button, RecyclerView and LinearLayout children, with the LinearLayout root behind getRoot. bind
 * is the only way to the private constructor, so each instance has all four children and the root
 * set. A missing child stops binding with a NullPointerException naming the first absent id in
 * lookup order.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentSettingsPageBinding {
    private final LinearLayout rootView;
    public final FrameLayout settingsBusyView;
    public final Button settingsCloseButton;
    public final RecyclerView settingsRecyclerView;
    public final LinearLayout settingsToolbar;

    private MFragmentSettingsPageBinding(LinearLayout linearLayout, FrameLayout frameLayout, Button button, RecyclerView recyclerView, LinearLayout linearLayout2) {
        this.rootView = linearLayout;
        this.settingsBusyView = frameLayout;
        this.settingsCloseButton = button;
        this.settingsRecyclerView = recyclerView;
        this.settingsToolbar = linearLayout2;
    }

    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static MFragmentSettingsPageBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public static MFragmentSettingsPageBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean z) {
        // Inflated detached, so the parent, if any, only supplies layout params. Attaching is done
        // below, so the returned view is always the inflated root.
        View inflate = layoutInflater.inflate(R.layout.m_fragment_settings_page, viewGroup, false);
        // Passing z as true with a null parent fails at addView.
        if (z) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }

    public static MFragmentSettingsPageBinding bind(View view) {
        // holds the id of the view currently being looked up, for the error message
        int id = R.id.settings_busy_view;
        // Each lookup is nested under the previous success, so once one child is missing the later
        // children are not searched.
        FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(view, id);
        if (frameLayout != null) {
            id = R.id.settings_close_button;
            Button button = (Button) ViewBindings.findChildViewById(view, id);
            if (button != null) {
                id = R.id.settings_recycler_view;
                RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(view, id);
                if (recyclerView != null) {
                    id = R.id.settings_toolbar;
                    LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(view, id);
                    if (linearLayout != null) {
                        // The root cast comes after all four lookups, so a root of another type
                        // surfaces as ClassCastException rather than as the missing-view error.
                        return new MFragmentSettingsPageBinding((LinearLayout) view, frameLayout, button, recyclerView, linearLayout);
                    }
                }
            }
        }
        // For example, if only settings_recycler_view is absent, id holds that id when the chain
        // falls through to here, and the message carries its full resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }
}
