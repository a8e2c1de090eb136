/*
 * Routes a push payload to one handler chosen from its keys, creating a fresh handler per
 * notification and passing all display arguments through unchanged. The checks run in a fixed
 * order, so the first match decides: bookmark, then issue download, then alert.
 */
package fi.selbenix.maggio.library.notifications;

import android.app.Activity;
import android.content.Context;

import fi.selbenix.common.Log;
import fi.selbenix.common.notifications.NotificationAlertDescription;
import fi.selbenix.common.notifications.NotificationAlertPresenter;
import fi.selbenix.common.notifications.PushNotificationDataHandler;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class NotificationDataForwarder implements PushNotificationDataHandler {

    private final Context context;

    public NotificationDataForwarder(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    @Override // fi.selbenix.common.notifications.PushNotificationDataHandler
    public void handleNotification(Map<String, String> data, int channelId, int smallIconId,
                                   Class<? extends Activity> activityClass, int contentIntentFlags) {
        PushNotificationDataHandler dataHandler;
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(activityClass, "activityClass");
        // Bookmark keys are tested before issue-download keys, so a payload containing both full
        // key sets is shown as a bookmark alert rather than downloaded.
        if (data.keySet().containsAll(CollectionsKt.toSet(NotificationIssueBookmarkDescription.Companion.getDataKeys()))) {
            dataHandler = new NotificationIssueBookmarkAlertPresenter(this.context);
        } else if (data.keySet().containsAll(CollectionsKt.toSet(NotificationIssueDownloader.Companion.getDataKeys()))) {
            dataHandler = new NotificationIssueDownloader(this.context);
        } else {
            // Any alert key present routes the notification to the alert presenter
            boolean hasAlertKey = false;
            for (String key : data.keySet()) {
                if (NotificationAlertDescription.Companion.getDataKeys().contains(key)) {
                    hasAlertKey = true;
                    break;
                }
            }
            if (hasAlertKey) {
                dataHandler = new NotificationAlertPresenter(this.context);
            } else {
                // With no match the payload is only logged and dropped; dataHandler stays null and
                // nothing is shown.
                Log.warn("Could not handle notification");
                dataHandler = null;
            }
        }
        if (dataHandler != null) {
            dataHandler.handleNotification(data, channelId, smallIconId, activityClass, contentIntentFlags);
        }
    }

    /**
     * Exposes the context given at construction, which each created handler receives.
     */
    public final Context getContext() {
        return this.context;
    }
}
