/*
 * Binds the extra settings card layout, a FrameLayout root holding a button container, a title
 * TextView and a card view container. Both inflate methods create the layout and pass its root to
 * bind. bind resolves the three children by id in a fixed order and builds the binding only when
 * all are present. Otherwise it throws a NullPointerException naming the first missing id. All
 * fields are final and non-null once the binding exists.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MViewExtraSettingsCardBinding implements ViewBinding {
    /**
     * Private, exposed only through getRoot.
     */
    @NonNull
    private final FrameLayout rootView;

    /**
     * Typed as LinearLayout, so the layout must use that type under this id or the cast in bind
     * fails.
     */
    @NonNull
    public final LinearLayout extraSettingsButtonContainer;

    @NonNull
    public final TextView extraSettingsTitle;

    /**
     * Found by id under the root, unlike the root itself, so it is a separate view from getRoot.
     */
    @NonNull
    public final LinearLayout mExtraSettingsCardViewContainer;

    /**
     * Private, so the only way to get an instance is through bind, after its checks.
     */
    private MViewExtraSettingsCardBinding(@NonNull FrameLayout rootView,
            @NonNull LinearLayout extraSettingsButtonContainer,
            @NonNull TextView extraSettingsTitle,
            @NonNull LinearLayout mExtraSettingsCardViewContainer) {
        this.rootView = rootView;
        this.extraSettingsButtonContainer = extraSettingsButtonContainer;
        this.extraSettingsTitle = extraSettingsTitle;
        this.mExtraSettingsCardViewContainer = mExtraSettingsCardViewContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, leaving the root detached and without parent layout params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MViewExtraSettingsCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater is told not to attach even when a parent is given. This lets the parent
        // supply layout params while attaching stays under this method's control.
        View root = inflater.inflate(R.layout.m_view_extra_settings_card, parent, false);
        if (attachToParent) {
            // Dereferences parent, so attachToParent true with a null parent throws here before
            // bind runs.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MViewExtraSettingsCardBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before each lookup. Any null result breaks out with id naming that child,
        // and because the button container is checked first, it is the one reported when several
        // are missing.
        missingId: {
            id = R.id.extra_settings_button_container;
            LinearLayout extraSettingsButtonContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (extraSettingsButtonContainer == null) {
                break missingId;
            }

            id = R.id.extra_settings_title;
            TextView extraSettingsTitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (extraSettingsTitle == null) {
                break missingId;
            }

            id = R.id.m_extra_settings_card_view_container;
            LinearLayout mExtraSettingsCardViewContainer = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (mExtraSettingsCardViewContainer == null) {
                break missingId;
            }

            // Reached only when all three lookups succeeded. The cast throws ClassCastException if
            // the root is not a FrameLayout.
            return new MViewExtraSettingsCardBinding((FrameLayout) rootView,
                    extraSettingsButtonContainer, extraSettingsTitle, mExtraSettingsCardViewContainer);
        }
        // Converts the numeric id to its resource name so the message states which view the layout
        // lacks.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
