package fi.selbenix.common.notifications;

import java.util.List;

/**
 * Names the push data keys a handler reads, so messages can be routed to the handler they belong to.
 */
public interface PushNotificationDataHandlerDataKeyProvider {
    List<String> getDataKeys();
}
