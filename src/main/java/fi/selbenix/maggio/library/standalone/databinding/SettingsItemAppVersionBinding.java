/*
 * Binds a layout whose root is a single TextView. That same view is stored both as the root and as
 * appVersionTextView, so no child lookup is needed.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

public final class SettingsItemAppVersionBinding {
    public final TextView appVersionTextView;
    private final TextView rootView;

    private SettingsItemAppVersionBinding(TextView rootView, TextView appVersionTextView) {
        this.rootView = rootView;
        this.appVersionTextView = appVersionTextView;
    }

    /**
     * A null view throws NullPointerException with the message "rootView". A view that is not a
     * TextView fails the cast with ClassCastException.
     */
    public static SettingsItemAppVersionBinding bind(View view) {
        if (view != null) {
            TextView textView = (TextView) view;
            return new SettingsItemAppVersionBinding(textView, textView);
        }
        throw new NullPointerException("rootView");
    }

    public static SettingsItemAppVersionBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public TextView getRoot() {
        return this.rootView;
    }

    /**
     * The view is inflated unattached so that bind receives the TextView itself, and it is added
     * to viewGroup only when attachToParent is true.
     */
    public static SettingsItemAppVersionBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.settings_item_app_version, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
