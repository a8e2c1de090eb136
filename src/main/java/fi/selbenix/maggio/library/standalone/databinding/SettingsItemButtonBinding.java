/*
 * Binds a layout whose root is a single Button, which is reachable only through getRoot because
 * the class has no other fields.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import fi.selbenix.maggio.library.standalone.R;

public final class SettingsItemButtonBinding {
    private final Button rootView;

    private SettingsItemButtonBinding(Button button) {
        this.rootView = button;
    }

    /**
     * A null view throws NullPointerException("rootView"), and a view that is not a Button fails
     * the cast.
     */
    public static SettingsItemButtonBinding bind(View view) {
        if (view != null) {
            return new SettingsItemButtonBinding((Button) view);
        }
        throw new NullPointerException("rootView");
    }

    public static SettingsItemButtonBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public Button getRoot() {
        return this.rootView;
    }

    /**
     * The view is inflated unattached so that bind receives the Button root, then added to
     * viewGroup when attachToParent is true.
     */
    public static SettingsItemButtonBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.settings_item_button, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
