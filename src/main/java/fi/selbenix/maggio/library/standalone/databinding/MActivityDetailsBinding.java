/*
 * Holds direct references to the views of the m_activity_details layout so callers can reach them
 * without repeated lookups. Instances come only from bind, which looks up thirteen child views by
 * ID and hands them to the private constructor. inflate first inflates the layout into a required
 * parent and then binds that parent. The binding keeps no state beyond these final references, and
 * bind throws an exception naming the first view ID it cannot find, so a layout that drops or
 * renames one of these IDs makes binding fail.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MActivityDetailsBinding {
    /**
     * Root of the bound hierarchy: whatever view was passed to bind, which for inflate is the
     * caller's parent itself rather than a view created by the layout.
     */
    private final View rootView;
    public final ScrollView containerView;
    public final ImageView mImage;
    public final LinearLayout mIssueView;
    public final TextView mName;
    public final FrameLayout mViewDetailBusyView;
    public final TextView mViewDetailDescriptionText;
    public final TextView mViewDetailPurchasesDescriptionText;
    public final FrameLayout purchasesCardView;
    public final LinearLayout purchasesLayout;
    public final TextView purchasesTitle;
    public final Button signInButton;
    public final FrameLayout signInCardView;
    public final TextView signInTitle;

    /**
     * Private so every instance goes through bind, which has already checked that each argument is
     * non-null. Arguments map onto the fields by position, so reordering parameters here needs the
     * same reordering in the call at the end of bind.
     */
    private MActivityDetailsBinding(View rootView, ScrollView scrollView, ImageView imageView,
            LinearLayout linearLayout, TextView textView, FrameLayout frameLayout,
            TextView textView2, TextView textView3, FrameLayout frameLayout2,
            LinearLayout linearLayout2, TextView textView4, Button button, FrameLayout frameLayout3,
            TextView textView5) {
        this.rootView = rootView;
        this.containerView = scrollView;
        this.mImage = imageView;
        this.mIssueView = linearLayout;
        this.mName = textView;
        this.mViewDetailBusyView = frameLayout;
        this.mViewDetailDescriptionText = textView2;
        this.mViewDetailPurchasesDescriptionText = textView3;
        this.purchasesCardView = frameLayout2;
        this.purchasesLayout = linearLayout2;
        this.purchasesTitle = textView4;
        this.signInButton = button;
        this.signInCardView = frameLayout3;
        this.signInTitle = textView5;
    }

    /**
     * Returns the view given to bind; after inflate this is the caller's parent container, typed
     * as a plain View because no cast is applied.
     */
    @NonNull
    public View getRoot() {
        return rootView;
    }

    /**
     * Unlike the other bindings, this one needs a parent and never creates a detached view: the
     * two-argument LayoutInflater.inflate with a non-null root attaches the layout's contents to
     * that parent, and binding then searches the whole parent for the IDs.
     */
    @NonNull
    public static MActivityDetailsBinding inflate(@NonNull LayoutInflater inflater,
            @NonNull ViewGroup parent) {
        // The @NonNull annotation is not enforced at runtime, so a null parent is rejected
        // explicitly before inflation, with the message naming the parameter.
        if (parent == null) {
            throw new NullPointerException("parent");
        }
        // The returned view is ignored; with a non-null root this call adds the inflated views to
        // parent, which is what bind then receives.
        inflater.inflate(R.layout.m_activity_details, parent);
        return bind(parent);
    }

    /**
     * Each step stores the ID before looking it up, so when a lookup returns null and the break
     * leaves the labeled block, id still holds the ID that failed. Checks run in declaration order
     * and stop at the first miss; if both m_name and sign_in_title were absent, only m_name would
     * be reported. A view found with the wrong class throws ClassCastException from the cast
     * instead.
     */
    @NonNull
    public static MActivityDetailsBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = R.id.container_view;
            ScrollView scrollView = (ScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.m_image;
            ImageView imageView = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = R.id.m_issue_view;
            LinearLayout linearLayout = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearLayout == null) {
                break missingId;
            }

            id = R.id.m_name;
            TextView textView = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView == null) {
                break missingId;
            }

            id = R.id.m_view_detail_busy_view;
            FrameLayout frameLayout = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (frameLayout == null) {
                break missingId;
            }

            id = R.id.m_view_detail_description_text;
            TextView textView2 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView2 == null) {
                break missingId;
            }

            id = R.id.m_view_detail_purchases_description_text;
            TextView textView3 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            id = R.id.purchases_card_view;
            FrameLayout frameLayout2 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (frameLayout2 == null) {
                break missingId;
            }

            id = R.id.purchases_layout;
            LinearLayout linearLayout2 = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (linearLayout2 == null) {
                break missingId;
            }

            id = R.id.purchases_title;
            TextView textView4 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView4 == null) {
                break missingId;
            }

            id = R.id.sign_in_button;
            Button button = (Button) ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = R.id.sign_in_card_view;
            FrameLayout frameLayout3 = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (frameLayout3 == null) {
                break missingId;
            }

            id = R.id.sign_in_title;
            TextView textView5 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (textView5 == null) {
                break missingId;
            }

            // Reached only when all thirteen lookups succeeded, so no field of the returned
            // binding is null.
            return new MActivityDetailsBinding(rootView, scrollView, imageView, linearLayout, textView, frameLayout, textView2, textView3, frameLayout2, linearLayout2, textView4, button, frameLayout3, textView5);
        }
        // Runs only after a break; turns the numeric ID into its resource name for the message.
        // The local String may share the label's name because Java keeps labels and variables in
        // separate namespaces.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
