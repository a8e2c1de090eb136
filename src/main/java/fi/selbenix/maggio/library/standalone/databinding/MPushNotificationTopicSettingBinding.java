/*
 * Holds typed references to the views of the push notification topic setting layout: a
 * LinearLayout root with a description TextView and a Switch. Both inflate methods build the
 * layout and pass its root to bind, which finds each child by id and creates the instance. bind
 * can also be called directly on a view tree that was inflated elsewhere. All references are set
 * once in the private constructor and never change afterwards.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MPushNotificationTopicSettingBinding implements ViewBinding {
    /**
     * Kept private and exposed only through getRoot, which returns this same object on every call.
     */
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView pushNotificationTopicDescription;

    @NonNull
    public final Switch pushNotificationTopicSwitch;

    private MPushNotificationTopicSettingBinding(@NonNull LinearLayout rootView, @NonNull TextView pushNotificationTopicDescription, @NonNull Switch pushNotificationTopicSwitch) {
        this.rootView = rootView;
        this.pushNotificationTopicDescription = pushNotificationTopicDescription;
        this.pushNotificationTopicSwitch = pushNotificationTopicSwitch;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a container and is not
        // attached anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // False is passed here in every case, so the inflater uses parent only to build layout
        // params. Attaching is done by hand just below, which means a true attachToParent needs a
        // non-null parent.
        View root = inflater.inflate(R.layout.m_push_notification_topic_setting, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static MPushNotificationTopicSettingBinding bind(@NonNull View rootView) {
        int id;
        // Each lookup stores its id before searching. When a search returns null, the break leaves
        // id naming that view, so the first missing view in this order is the one reported.
        missingId: {
            id = R.id.push_notification_topic_description;
            TextView pushNotificationTopicDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationTopicDescription == null) {
                break missingId;
            }

            id = R.id.push_notification_topic_switch;
            Switch pushNotificationTopicSwitch = (Switch) ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationTopicSwitch == null) {
                break missingId;
            }

            // The cast throws ClassCastException if rootView is not a LinearLayout.
            return new MPushNotificationTopicSettingBinding((LinearLayout) rootView,
                    pushNotificationTopicDescription, pushNotificationTopicSwitch);
        }
        // getResourceName turns the numeric id into its resource name, so the exception message
        // names the view instead of giving a bare number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
