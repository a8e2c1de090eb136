/*
 * Stores a profile with a push configuration in the default shared preferences, installs a config
 * provider built from it, and passes RemoteMessages built from bundles to
 * NotificationsManager.processMessage. Shown notifications are read from the shadow
 * NotificationManager after idling the main looper, and their tap intents from the shadow
 * PendingIntent. App readiness is set through MaggioStandalone, so whether a readiness call comes
 * before or after processMessage decides when a notification appears.
 */
package fi.selbenix.maggio.library.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.editions.internal.model.NotificationType;
import fi.selbenix.maggio.library.MaggioStandalone;
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.ui.LaunchActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** A received push goes through NotificationsManager as the messaging service hands it over. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationsManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationsManager manager;

    @Before
    public void setUp() {
        // The profile JSON has to be in preferences before UserProfile.nonNullInstance reads it
        // below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(UserProfile.WHO_AM_I,
                "{\"push_notifications_configuration\":{\"push_app_id\":\"app\",\"registration_url\":\"http://127.0.0.1/push\","
                        + "\"topics_description\":\"d\",\"topics\":[]}}").commit();
        UserProfile profile = UserProfile.nonNullInstance(app);
        PushNotificationConfigProviderHolder.INSTANCE.setPushNotificationConfigProvider(new PushNotificationConfigProvider(profile));
        manager = new NotificationsManager(() -> app, app, profile);
    }

    /**
     * Arguments are key/value pairs, so an odd count would throw at keysAndValues[i + 1]. Every
     * message gets the same message id, m1.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        bundle.putString("google.message_id", "m1");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new RemoteMessage(bundle);
    }

    private List<Notification> shown() {
        // Idling the main looper runs work posted to it, so notifications posted there are
        // counted.
        ShadowLooper.idleMainLooper();
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static Intent tapIntent(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void articleAlertWaitsForTheAppThenShowsANotificationOpeningTheArticle() {
        // Marking initialization as failed leaves the app not ready to launch, so the message that
        // follows is held back.
        MaggioStandalone.INSTANCE.onAppInitializationFailed("E_TEST");
        manager.processMessage(message("title", "Storm", "body", "Storm hits the coast",
                "publisher-item-id", "article-1", "gcm.notification.body", "Storm hits the coast"));

        // The type is recorded as soon as the message is processed, even though nothing is shown
        // yet.
        assertEquals(NotificationType.ALERT, LatestNotificationTypeHolder.INSTANCE.getNotificationType());
        assertTrue(shown().isEmpty());

        // Becoming ready releases the held message, which then gives exactly one notification.
        MaggioStandalone.INSTANCE.onAppReadyToLaunch();
        List<Notification> notifications = shown();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals("Storm", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Storm hits the coast", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(LaunchActivity.class.getName(), tapIntent(notification).getComponent().getClassName());
        assertEquals("article-1", tapIntent(notification).getStringExtra("publisher_item_id"));
        // An article alert also shows its body as a toast.
        assertEquals("Storm hits the coast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void issueBookmarkShowsANotificationOpeningTheIssuePage() {
        // The app is ready before the message arrives, so the notification is shown without
        // waiting.
        MaggioStandalone.INSTANCE.onAppReadyToLaunch();
        manager.processMessage(message("task_id", "t1", "body", "Read page 5", "issue-guid", "1b4e28ba-2fa1-11d2-883f-0016d3cca427",
                "issue-page", "5"));

        List<Notification> notifications = shown();
        assertEquals(1, notifications.size());
        Intent tap = tapIntent(notifications.get(0));
        assertEquals("1b4e28ba-2fa1-11d2-883f-0016d3cca427", tap.getStringExtra("issue-guid"));
        assertEquals("5", tap.getStringExtra("issue-page"));
        assertEquals("Read page 5", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
        // No toast is raised for an issue bookmark, unlike an alert.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unknownOrIncompletePayloadsShowNothing() {
        MaggioStandalone.INSTANCE.onAppReadyToLaunch();
        // A payload with no known keys is classified as UNKNOWN.
        manager.processMessage(message("campaign", "spring"));
        assertEquals(NotificationType.UNKNOWN, LatestNotificationTypeHolder.INSTANCE.getNotificationType());
        // A publisher item id with no title or body does not lead to a notification.
        manager.processMessage(message("publisher-item-id", "article-2"));

        assertTrue(shown().isEmpty());
    }
}
