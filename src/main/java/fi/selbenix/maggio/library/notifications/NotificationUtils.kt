/*
 * Creates or removes Android notification channels by id through the system NotificationManager.
 * Both functions return without effect below API 26, where channels don't exist.
 */
@file:JvmName("NotificationUtils")

package fi.selbenix.maggio.library.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

internal fun configureNotificationChannel(context: Context, channelId: String, name: String, muted: Boolean) {
    // Do nothing before Oreo
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    // A muted channel gets IMPORTANCE_LOW, which shows notifications without sound. Otherwise it
    // gets IMPORTANCE_DEFAULT.
    val importance = if (muted) {
        NotificationManager.IMPORTANCE_LOW
    } else {
        NotificationManager.IMPORTANCE_DEFAULT
    }

    val notificationChannel = NotificationChannel(channelId, name, importance)
    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(notificationChannel)
}

internal fun deleteNotificationChannel(context: Context, channelId: String) {
    // Do nothing before Oreo
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        return
    }

    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.deleteNotificationChannel(channelId)
}
