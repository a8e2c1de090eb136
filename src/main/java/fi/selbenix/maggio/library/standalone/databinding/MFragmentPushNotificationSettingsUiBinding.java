/*
 * Binds the push-notification settings layout, a LinearLayout root with a close Button, a master
 * Switch, a topics description TextView and a topics RecyclerView. inflate builds the tree and
 * passes its root to bind, which callers may also use directly on an existing root. Four children
 * are looked up by id in order, and the first one missing stops binding with a
 * NullPointerException carrying its resource name. The dark-background field is not looked up but
 * reuses the root, so it and rootView always hold the same object.
 */
package fi.selbenix.maggio.library.standalone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import fi.selbenix.maggio.library.standalone.R;

import androidx.viewbinding.ViewBindings;

public final class MFragmentPushNotificationSettingsUiBinding {
    private final LinearLayout rootView;
    public final Button mPushNotificationSettingsCloseButton;
    /**
     * Holds the same LinearLayout as rootView, assigned from the root cast in bind.
     */
    public final LinearLayout mPushNotificationSettingsUiDarkBackground;
    public final Switch pushNotificationsUiMasterSwitch;
    public final TextView pushNotificationsUiTopicsDescription;
    public final RecyclerView pushNotificationsUiTopicsList;

    private MFragmentPushNotificationSettingsUiBinding(LinearLayout rootView,
            Button mPushNotificationSettingsCloseButton,
            LinearLayout mPushNotificationSettingsUiDarkBackground,
            Switch pushNotificationsUiMasterSwitch, TextView pushNotificationsUiTopicsDescription,
            RecyclerView pushNotificationsUiTopicsList) {
        this.rootView = rootView;
        this.mPushNotificationSettingsCloseButton = mPushNotificationSettingsCloseButton;
        this.mPushNotificationSettingsUiDarkBackground = mPushNotificationSettingsUiDarkBackground;
        this.pushNotificationsUiMasterSwitch = pushNotificationsUiMasterSwitch;
        this.pushNotificationsUiTopicsDescription = pushNotificationsUiTopicsDescription;
        this.pushNotificationsUiTopicsList = pushNotificationsUiTopicsList;
    }

    /**
     * Returns rootView through getRoot_2, typed as View.
     */
    public View getRoot() {
        return getRoot_2();
    }

    public LinearLayout getRoot_2() {
        return rootView;
    }

    public static MFragmentPushNotificationSettingsUiBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static MFragmentPushNotificationSettingsUiBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // attachToRoot is false so the inflater uses parent only for layout params; attaching,
        // when requested, is done by the addView call below.
        View root = inflater.inflate(R.layout.m_fragment_push_notification_settings_ui, parent,
                false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static MFragmentPushNotificationSettingsUiBinding bind(View rootView) {
        int id;
        missingId: {
            // id records each lookup before it runs so a break can report which view was absent.
            id = R.id.m_push_notification_settings_close_button;
            Button mPushNotificationSettingsCloseButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (mPushNotificationSettingsCloseButton == null) {
                break missingId;
            }

            // The root layout itself serves as the dark background view.
            LinearLayout mPushNotificationSettingsUiDarkBackground = (LinearLayout) rootView;

            // The dark-background step sets no id and has no break, so id moves straight from the
            // close button to the master switch.
            id = R.id.push_notifications_ui_master_switch;
            Switch pushNotificationsUiMasterSwitch = (Switch) ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationsUiMasterSwitch == null) {
                break missingId;
            }

            id = R.id.push_notifications_ui_topics_description;
            TextView pushNotificationsUiTopicsDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationsUiTopicsDescription == null) {
                break missingId;
            }

            id = R.id.push_notifications_ui_topics_list;
            // This is the last required lookup; if it fails, id is
            // R.id.push_notifications_ui_topics_list and that name goes into the exception.
            RecyclerView pushNotificationsUiTopicsList = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (pushNotificationsUiTopicsList == null) {
                break missingId;
            }

            // rootView is cast twice to LinearLayout, once for the dark background and once here,
            // so both fields refer to one view.
            return new MFragmentPushNotificationSettingsUiBinding((LinearLayout) rootView,
                    mPushNotificationSettingsCloseButton, mPushNotificationSettingsUiDarkBackground,
                    pushNotificationsUiMasterSwitch, pushNotificationsUiTopicsDescription,
                    pushNotificationsUiTopicsList);
        }
        // Reached only by break, with id naming the first child that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
