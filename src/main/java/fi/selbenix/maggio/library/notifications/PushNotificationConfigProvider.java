/*
 * Supplies push configuration to NotificationsManager: a new NotificationDataForwarder per
 * request, the configuration stored on the user profile, and the data keys that the Bundle path
 * copies.
 */
package fi.selbenix.maggio.library.notifications;

import android.content.Context;

import fi.selbenix.common.notifications.NotificationAlertDescription;
import fi.selbenix.common.notifications.PushNotificationDataHandler;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.maggio.library.UserProfile;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

public final class PushNotificationConfigProvider implements IPushNotificationConfigProvider {

    private final UserProfile userProfile;

    public PushNotificationConfigProvider(UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        this.userProfile = userProfile;
    }

    @Override // fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
    public PushNotificationDataHandler createPushNotificationDataHandler(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A new forwarder is built on every call, so no handler instance is reused between
        // notifications.
        return new NotificationDataForwarder(context);
    }

    @Override // fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
    public PushNotificationsConfiguration getPushNotificationConfig() {
        // NotificationsManager shows a notification toast only when this value is non-null.
        return this.userProfile.getPushNotificationsConfiguration();
    }

    @Override // fi.selbenix.maggio.library.notifications.IPushNotificationConfigProvider
    public List<String> getPushNotificationDataKeys() {
        List<String> dataKeys = NotificationIssueDownloader.Companion.getDataKeys();
        // The returned list holds the alert keys first, followed by the issue-download keys. It is
        // a new list, and both source lists are left untouched.
        return CollectionsKt.plus(NotificationAlertDescription.Companion.getDataKeys(), dataKeys);
    }

    public final UserProfile getUserProfile() {
        return this.userProfile;
    }
}
