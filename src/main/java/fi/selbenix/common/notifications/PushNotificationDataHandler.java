package fi.selbenix.common.notifications;

import android.app.Activity;

import androidx.annotation.StringRes;

import java.util.Map;

/**
 * Acts on the data of a received push message, for example by showing a notification.
 */
public interface PushNotificationDataHandler {
    /**
     * @param data the message's data payload
     * @param alertChannelNameId string resource naming the notification channel
     * @param iconResource small icon of a shown notification
     * @param activityClass activity a tap on the notification opens
     * @param priority priority of a shown notification
     */
    void handleNotification(Map<String, String> data, @StringRes int alertChannelNameId, int iconResource,
                            Class<? extends Activity> activityClass, int priority);
}
