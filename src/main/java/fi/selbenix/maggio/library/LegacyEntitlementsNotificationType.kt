package fi.selbenix.maggio.library

import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.maggio.library.notifications.LatestNotificationTypeHolder

internal object LegacyEntitlementsNotificationType : () -> NotificationType? {
    /**
     * Returns whatever type the holder has most recently recorded, read at call time (null before
     * any notification data).
     */
    override fun invoke(): NotificationType? = LatestNotificationTypeHolder.INSTANCE.getNotificationType()
}
