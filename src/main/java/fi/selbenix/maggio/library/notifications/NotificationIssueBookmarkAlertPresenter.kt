/*
 * Turns push data into a visible notification that, when tapped, starts the given activity with
 * the issue guid and page as extras. The data is parsed by
 * NotificationIssueBookmarkDescription.create, and a payload missing any required key produces no
 * notification at all.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.core.app.NotificationCompat

import fi.selbenix.common.notifications.PushNotificationDataHandler
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.maggio.library.standalone.R

class NotificationIssueBookmarkAlertPresenter(
    val context: Context,
) : PushNotificationDataHandler {

    override fun handleNotification(
        data: MutableMap<String, String>,
        offset: Int,
        notificationIcon: Int,
        activityClass: Class<out Activity>,
        priority: Int,
    ) {
        val description = NotificationIssueBookmarkDescription.create(data) ?: return
        val builder = NotificationCompat.Builder(
            context,
            context.getString(R.string.default_notification_channel_id),
        ).apply {
            setSmallIcon(notificationIcon)
            setContentTitle(context.getString(context.applicationInfo.labelRes))
            setContentText(description.body)
            setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
            setPriority(priority)
            setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

            // Show full notification contents on all lockscreen priority settings.
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

            setCategory(Notification.CATEGORY_RECOMMENDATION)

            setAutoCancel(true)
        }

        val intent = Intent(context, activityClass).apply {
            // The activity starts in a fresh task that replaces any existing one, since the tap
            // comes from outside any activity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            putExtra("issue-guid", description.issueGuid)
            putExtra("issue-page", description.issuePage)
        }

        // The current time truncated to Int is the request code, so each notification gets its own
        // PendingIntent instead of matching an earlier one whose extras would be reused.
        builder.setContentIntent(
            PendingIntent.getActivity(
                context,
                System.currentTimeMillis().toInt(),
                intent,
                AndroidVersionUtils.immutableFlag(),
            ),
        )

        val notificationManager: NotificationManager = context.getSystemService(
            Context.NOTIFICATION_SERVICE,
        ) as NotificationManager
        // The id is derived from guid and page, so a second push for the same issue page replaces
        // the earlier notification rather than adding another.
        notificationManager.notify(description.getNotificationIdentifier(), builder.build())
    }
}
