/*
 * Reads a push payload map into alert fields and rejects any payload with neither a title nor a
 * body; create logs that rejection and returns null instead of throwing.
 */
package fi.selbenix.common.notifications

import fi.selbenix.common.Log

class NotificationAlertDescription private constructor(
    data: Map<String, String?>
) {
    val title: String? = data["title"]
    val body: String? = data["body"]
    val publisherItemId: String? = data["publisher-item-id"]
    val externalBrowserUrl: String? = data["external-browser-url"]

    /**
     * Prefers the publisher item id over the title, so two alerts for the same item id get the
     * same identifier.
     */
    val notificationIdentifier: Int
        get() = (publisherItemId ?: title).hashCode()

    companion object : PushNotificationDataHandlerDataKeyProvider {
        override fun getDataKeys(): List<String> = listOf(
            "title",
            "body",
            "publisher-item-id",
            "external-browser-url"
        )

        fun create(data: Map<String, String>): NotificationAlertDescription? {
            return try {
                NotificationAlertDescription(data)
            } catch (e: Exception) {
                Log.error(e)
                null
            }
        }
    }

    init {
        check(title != null || body != null)
    }
}
