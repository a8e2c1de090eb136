package fi.selbenix.maggio.library.notifications;

import android.content.Context;

import fi.selbenix.common.notifications.PushNotificationDataHandler;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;

import java.util.List;

/**
 * Supplies the push configuration of the current app config, the data keys a push message may
 * carry, and the handler its data is passed to.
 */
public interface IPushNotificationConfigProvider {
    /**
     * Gets the context the handler is to work with.
     */
    PushNotificationDataHandler createPushNotificationDataHandler(Context context);

    /** Null while no app config with push settings is stored. */
    PushNotificationsConfiguration getPushNotificationConfig();

    /**
     * The data keys a message may carry, as listed for the current configuration.
     */
    List<String> getPushNotificationDataKeys();
}
