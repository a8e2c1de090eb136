package fi.selbenix.editions.internal.model

/**
 * Kind of the push notification that started the app: about an issue, an alert, or neither.
 */
enum class NotificationType {
    ISSUE,
    ALERT,
    UNKNOWN,
}
