/*
 * Binds a header layout whose root is a FrameLayout containing one TextView with the id title.
 * Inflation and binding follow the same path as the other bindings: inflate unattached, optionally
 * add the view to a parent, then resolve the child in bind.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class SpringboardEditorialProductsHeaderBinding {
    private final FrameLayout rootView;
    public final TextView title;

    private SpringboardEditorialProductsHeaderBinding(FrameLayout frameLayout, TextView textView) {
        this.rootView = frameLayout;
        this.title = textView;
    }

    /**
     * Only one child is required. If it is missing, the message is built from the resource name of
     * R.id.title. A root that is not a FrameLayout throws ClassCastException.
     */
    public static SpringboardEditorialProductsHeaderBinding bind(View view) {
        int id = R.id.title;
        TextView textView = (TextView) ViewBindings.findChildViewById(view, id);
        if (textView != null) {
            return new SpringboardEditorialProductsHeaderBinding((FrameLayout) view, textView);
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
    }

    public static SpringboardEditorialProductsHeaderBinding inflate(LayoutInflater layoutInflater) {
        return inflate(layoutInflater, null, false);
    }

    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * attachToParent is handled by an explicit addView instead of by the inflater, so bind always
     * receives the inflated FrameLayout.
     */
    public static SpringboardEditorialProductsHeaderBinding inflate(LayoutInflater layoutInflater, ViewGroup viewGroup, boolean attachToParent) {
        View inflate = layoutInflater.inflate(R.layout.springboard_editorial_products_header, viewGroup, false);
        if (attachToParent) {
            viewGroup.addView(inflate);
        }
        return bind(inflate);
    }
}
