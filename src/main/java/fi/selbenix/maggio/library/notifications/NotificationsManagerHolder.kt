/*
 * Holds one process-wide NotificationsManager built by configure. Reading notificationsManager
 * before configure throws, because the property is lateinit.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Application
import android.content.Context

import fi.selbenix.maggio.library.UserProfile

object NotificationsManagerHolder {
    lateinit var notificationsManager: NotificationsManager
        private set

    fun configure(context: Context, application: Application, userProfile: UserProfile) {
        notificationsManager = NotificationsManager({ context }, application, userProfile)
    }
}
