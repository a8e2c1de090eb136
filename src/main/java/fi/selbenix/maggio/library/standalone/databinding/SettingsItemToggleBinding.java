/*
 * Binds a settings row whose root is a FrameLayout holding a title TextView, a description
 * TextView and a MultiToggle. The inflate overloads create the row from its layout resource and
 * pass it to bind, which resolves all three children or fails naming the first one missing.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.view.MultiToggle;

import androidx.viewbinding.ViewBindings;

public final class SettingsItemToggleBinding {
    private final FrameLayout rootView;
    public final TextView settingsItemToggleDescription;
    public final TextView settingsItemToggleTitle;
    public final MultiToggle settingsItemToggleToggle;

    private SettingsItemToggleBinding(FrameLayout frameLayout, TextView descriptionView, TextView titleView,
            MultiToggle multiToggle) {
        this.rootView = frameLayout;
        this.settingsItemToggleDescription = descriptionView;
        this.settingsItemToggleTitle = titleView;
        this.settingsItemToggleToggle = multiToggle;
    }

    /**
     * The lookups run in the order description, title, toggle, and id is updated before each one
     * so the exception message names the view that failed. For example, with description and title
     * present but the toggle absent, the message names settings_item_toggle_toggle. A root that is
     * not a FrameLayout fails the cast at construction.
     */
    public static SettingsItemToggleBinding bind(View view) {
        int id = R.id.settings_item_toggle_description;
        TextView descriptionView = (TextView) ViewBindings.findChildViewById(view, id);
        if (descriptionView != null) {
            id = R.id.settings_item_toggle_title;
            TextView titleView = (TextView) ViewBindings.findChildViewById(view, id);
            if (titleView != null) {
                id = R.id.settings_item_toggle_toggle;
                MultiToggle multiToggle = (MultiToggle) ViewBindings.findChildViewById(view, id);
                if (multiToggle != null) {
                    return new SettingsItemToggleBinding((FrameLayout) view, descriptionView, titleView, multiToggle);
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static SettingsItemToggleBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * The view is inflated with attachToParent false so that its own root reaches bind. It is
     * added to viewGroup afterwards only when attachToParent is true, and a null viewGroup in that
     * case throws.
     */
    public static SettingsItemToggleBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.settings_item_toggle, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
