/*
 * Receives FCM messages either as a RemoteMessage or as a Bundle, turns their data into a string
 * map and hands it to a data handler made by the configured provider. It also shows a notification
 * body as a toast and keeps push registration current. Incoming work is wrapped in
 * NotificationTaskRunnable objects and run through an AppStateExecutor, and toasts are then posted
 * to the main looper. For a RemoteMessage, the latest notification type is recorded before the
 * rest is scheduled. setupNotificationPermissionRequest must produce the launcher that
 * requestNotificationPermissionIfNeeded later fires.
 */
package fi.selbenix.maggio.library.notifications;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

import com.google.firebase.messaging.RemoteMessage;

import fi.selbenix.common.Log;
import fi.selbenix.common.notifications.PushNotificationsConfiguration;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.maggio.library.AppStateExecutor;
import fi.selbenix.maggio.library.PushNotificationConfigProviderHolder;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.maggio.library.ui.LaunchActivity;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

/**
 * Manager for handling the notification related routines with FCM.
 */
public final class NotificationsManager {

    /**
     * This supplier is invoked again wherever a context is needed instead of being stored, so
     * handlers and toasts use whatever context it returns at that time.
     */
    private final Function0<Context> contextProvider;
    private final Application application;
    private final SharedPreferences preferences;
    private final IPushNotificationConfigProvider pushNotificationConfigProvider;
    private final PushNotificationRegisterer registerer;
    private final AppStateExecutor appStateExecutor;

    public NotificationsManager(final Function0<Context> contextProvider, final Application application, final UserProfile userProfile) {
        Intrinsics.checkNotNullParameter(contextProvider, "contextProvider");
        Intrinsics.checkNotNullParameter(application, "application");
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        this.contextProvider = contextProvider;
        this.application = application;
        // contextProvider is invoked here and again for the registerer, so it must already return
        // a usable context during construction.
        SharedPreferences legacyPreferences = AndroidVersionUtils.legacyPreferences(contextProvider.invoke());
        this.preferences = legacyPreferences;
        this.pushNotificationConfigProvider = PushNotificationConfigProviderHolder.INSTANCE.getPushNotificationConfigProvider();
        this.registerer = new PushNotificationRegisterer(this.contextProvider.invoke(), this.application, userProfile);
        this.appStateExecutor = new AppStateExecutor();
    }

    private final void handleNotification(Map<String, String> map) {
        // Every payload goes through a handler freshly created by the provider. It receives the
        // default channel id string resource, the issue-download small icon, LaunchActivity as
        // target and zero intent flags.
        this.pushNotificationConfigProvider.createPushNotificationDataHandler(this.contextProvider.invoke()).handleNotification(map, R.string.default_notification_channel_id, R.drawable.issue_download_notification_small_icon, LaunchActivity.class, 0);
    }

    private final void processData(Map<String, String> map) {
        if (map == null) {
            Log.warn("Wrong data in FCM message");
            return;
        }
        String string = this.preferences.getString("push_instance_token", null);
        String str = map.get("task_id");
        // A missing stored "push_instance_token" or a missing task_id is only logged; the payload
        // is still handled in both cases.
        if (string == null) {
            Log.warn("No token stored available.");
        }
        if (str == null) {
            Log.warn("Notification id is missing from  message");
        }
        handleNotification(map);
    }

    private static final void processMessage$lambda$2(Bundle bundle, NotificationsManager notificationsManager) {
        Intrinsics.checkNotNullParameter(notificationsManager, "this$0");
        // A null bundle is silently ignored, unlike processData, which logs a warning for a null
        // map.
        if (bundle != null) {
            // Absent keys are stored as null values rather than skipped: with provider keys [k1,
            // k2] and a bundle holding task_id and k1, the map becomes {task_id, k1, k2=null}.
            ArrayMap arrayMap = new ArrayMap();
            arrayMap.put("task_id", bundle.getString("task_id"));
            for (String str : notificationsManager.pushNotificationConfigProvider.getPushNotificationDataKeys()) {
                arrayMap. put (str, bundle. getString(str));
            }
            notificationsManager.processData(arrayMap);
        }
    }

    private static final void processMessage$lambda$3(RemoteMessage remoteMessage, NotificationsManager notificationsManager) {
        Intrinsics.checkNotNullParameter(remoteMessage, "$message");
        Intrinsics.checkNotNullParameter(notificationsManager, "this$0");
        Log.info("Received push notification: " + remoteMessage);
        // The toast step runs before the data step, and both read the same message.
        notificationsManager.processNotification(remoteMessage.getNotification());
        notificationsManager.processData(remoteMessage.getData());
    }

    private final void processNotification(RemoteMessage.Notification notification) {
        PushNotificationsConfiguration pushNotificationConfiguration = this.pushNotificationConfigProvider.getPushNotificationConfig();
        // No toast appears unless the message carries a notification part and the provider returns
        // a configuration.
        if (notification != null && pushNotificationConfiguration != null) {
            showNotificationToast(notification);
        }
    }

    private static final void setupNotificationPermissionRequest$lambda$4(NotificationsManager notificationsManager, Boolean bool) {
        Intrinsics.checkNotNullParameter(notificationsManager, "this$0");
        // The granted flag is ignored, so registration is refreshed whether or not the user
        // allowed notifications.
        notificationsManager.updateRegistration();
    }

    private static final void showNotificationToast$lambda$6(RemoteMessage.Notification notification, NotificationsManager notificationsManager) {
        Intrinsics.checkNotNullParameter(notification, "$notification");
        Intrinsics.checkNotNullParameter(notificationsManager, "this$0");
        if (notification.getBody() != null) {
            Toast.makeText(notificationsManager.contextProvider.invoke(), notification.getBody(), 1).show();
        }
    }

    private static final void updateRegistration$lambda$0(NotificationsManager notificationsManager) {
        Intrinsics.checkNotNullParameter(notificationsManager, "this$0");
        notificationsManager.registerer.updateRegistrationIfNeeded();
    }

    public final boolean checkNotificationFromBundle(Bundle bundle) {
        // Returns true only for a non-null bundle whose "task_id" is a string, the same key the
        // Bundle path copies first.
        boolean z = (bundle != null ? bundle.getString("task_id") : null) != null;
        return z;
    }

    public final void processMessage(Bundle bundle) {
        // Kind 4 falls into the default branch of NotificationTaskRunnable, which calls
        // processBundleMessage with this bundle.
        this.appStateExecutor.execute(new NotificationTaskRunnable(4, bundle, this));
    }

    public final void requestNotificationPermissionIfNeeded(Context context, ActivityResultLauncher<String> activityResultLauncher) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(activityResultLauncher, "launcher");
        // Below API 33 there is no runtime permission for posting notifications, so nothing is
        // launched. The result arrives in the callback registered by
        // setupNotificationPermissionRequest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !AndroidVersionUtils.areNotificationsEnabled(context)) {
            activityResultLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }
    }

    public final ActivityResultLauncher<String> setupNotificationPermissionRequest(AppCompatActivity appCompatActivity) {
        Intrinsics.checkNotNullParameter(appCompatActivity, "activity");
        // AndroidX requires this registration before the activity reaches STARTED. Call it during
        // creation and keep the returned launcher for requestNotificationPermissionIfNeeded.
        ActivityResultLauncher<String> activityResultLauncher = appCompatActivity.registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> setupNotificationPermissionRequest$lambda$4(this, granted));
        Intrinsics.checkNotNullExpressionValue(activityResultLauncher, "activity.registerForActi…eRegistration()\n        }");
        return activityResultLauncher;
    }

    public final void processMessage(final RemoteMessage message) {
        Intrinsics.checkNotNullParameter(message, "message");
        LatestNotificationTypeHolder latestNotificationTypeHolder = LatestNotificationTypeHolder.INSTANCE;
        Map<String, String> data = message.getData();
        Intrinsics.checkNotNullExpressionValue(data, "message.data");
        // Recording happens on the calling thread before scheduling, so the holder reflects this
        // message even while its processing is still pending.
        latestNotificationTypeHolder.receivedData(data);
        this.appStateExecutor.execute(new NotificationTaskRunnable(3, message, this));
    }

    /**
     * These public static bridges let NotificationTaskRunnable, a separate class, reach the
     * private lambda bodies; each forwards its arguments unchanged.
     */
    public static void processRemoteMessage(RemoteMessage message, NotificationsManager manager) {
        processMessage$lambda$3(message, manager);
    }

    public static void showNotificationBodyToast(RemoteMessage.Notification notification,
            NotificationsManager manager) {
        showNotificationToast$lambda$6(notification, manager);
    }

    public static void processBundleMessage(Bundle bundle, NotificationsManager manager) {
        processMessage$lambda$2(bundle, manager);
    }

    public static void onNotificationPermissionResult(NotificationsManager manager, Boolean granted) {
        setupNotificationPermissionRequest$lambda$4(manager, granted);
    }

    public static void updateManagerRegistration(NotificationsManager manager) {
        updateRegistration$lambda$0(manager);
    }

    private final void showNotificationToast(final RemoteMessage.Notification notification) {
        // Posting to the main looper keeps the toast on the UI thread, whichever thread the
        // executor runs the message on.
        new Handler(Looper.getMainLooper()).post(new NotificationTaskRunnable(0, notification, this));
    }

    /**
     * Updates the push registration if needed.
     */
    public final void updateRegistration() {
        // Runs the registerer's updateRegistrationIfNeeded through the same executor that is used
        // for messages.
        this.appStateExecutor.execute(() -> updateRegistration$lambda$0(this));
    }
}
