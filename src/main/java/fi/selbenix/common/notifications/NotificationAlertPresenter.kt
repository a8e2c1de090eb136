/*
 * Turns a push payload into a posted notification. The payload is parsed into a
 * NotificationAlertDescription, and tapping the notification opens the given activity in a fresh
 * task, carrying the item id and browser URL as extras. Payloads that fail parsing are dropped
 * silently.
 */
package fi.selbenix.common.notifications

import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager

import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat

import fi.selbenix.common.utils.AndroidVersionUtils

class NotificationAlertPresenter(private val context: Context) : PushNotificationDataHandler {

    companion object {
        const val KEY_EXTERNAL_BROWSER_URL = "external_browser_url"
        const val KEY_PUBLISHER_ITEM_ID = "publisher_item_id"
    }

    override fun handleNotification(data: Map<String, String>, @StringRes alertChannelNameId: Int, iconResource: Int, activityClass: Class<out Activity>, priority: Int) {
        // A null result means the payload had neither a title nor a body, so nothing is shown.
        val description = NotificationAlertDescription.create(data) ?: return

        val channelName = context.getString(alertChannelNameId)
        // The localized channel name doubles as the channel id.
        val builder = NotificationCompat.Builder(context, channelName)
        builder.setSmallIcon(iconResource)
        builder.setContentTitle(description.title)
        builder.priority = priority
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        description.body?.let {
            builder.setContentText(description.body)
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(description.body))
        }
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setAutoCancel(true)

        val intent = Intent(context, activityClass)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

        description.publisherItemId?.let {
            intent.putExtra(KEY_PUBLISHER_ITEM_ID, it)
        }
        description.externalBrowserUrl?.let {
            intent.putExtra(KEY_EXTERNAL_BROWSER_URL, it)
        }

        // Truncating the millisecond time to Int gives a request code that usually differs between
        // calls, so each alert gets its own PendingIntent instead of reusing one with older
        // extras.
        val requestCode = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(context, requestCode, intent, AndroidVersionUtils.immutableFlag())
        builder.setContentIntent(pendingIntent)

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Posting under an identifier already in use replaces that notification rather than adding
        // another.
        notificationManager.notify(description.notificationIdentifier, builder.build())
    }
}
