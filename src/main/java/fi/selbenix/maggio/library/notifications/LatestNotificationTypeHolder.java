/*
 * Process-wide singleton that records the category of the most recent push payload in a static
 * field. The field stays null until receivedData runs, and becomes null again after clear.
 */
package fi.selbenix.maggio.library.notifications;

import fi.selbenix.common.notifications.NotificationAlertDescription;
import fi.selbenix.editions.internal.model.NotificationType;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class LatestNotificationTypeHolder {

    public static final LatestNotificationTypeHolder INSTANCE = new LatestNotificationTypeHolder();
    private static NotificationType notificationType;

    public final void receivedData(Map<String, String> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        // Issue detection wins: a payload holding every issue-download key is ISSUE, even if it
        // also has alert keys.
        if (data.keySet().containsAll(CollectionsKt.toSet(NotificationIssueDownloader.Companion.getDataKeys()))) {
            notificationType = NotificationType.ISSUE;
        } else {
            // Any alert key present marks the notification as an alert
            boolean hasAlertKey = false;
            for (String key : data.keySet()) {
                if (NotificationAlertDescription.Companion.getDataKeys().contains(key)) {
                    hasAlertKey = true;
                    break;
                }
            }
            // For example, a payload with one alert key and nothing else becomes ALERT, and one
            // with neither kind of key becomes UNKNOWN.
            notificationType = hasAlertKey ? NotificationType.ALERT : NotificationType.UNKNOWN;
        }
    }

    public final void clear() {
        notificationType = null;
    }

    public final NotificationType getNotificationType() {
        return notificationType;
    }

    private LatestNotificationTypeHolder() {
    }
}
