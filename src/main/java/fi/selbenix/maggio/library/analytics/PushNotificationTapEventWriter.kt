package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

/**
 * Reports that the user opened the app from a push notification; for an article push the
 * article's id and whether it was found go with it.
 */
fun userDidTapAPushNotification(articleTapInfo: PushArticleTapInfo?) {
    val event = Event.create(PUSH_NOTIFICATION_TAPPED)
    LibraryAnalytics.write(
        articleTapInfo?.let {
            // Both attributes are added together; with null info the event is written without
            // either, so other pushes are still counted.
            event.withAttribute(PUSH_NOTIFICATION_PUBLISHER_ITEM_ID, it.publisherItemId)
                .withAttribute(PUSH_NOTIFICATION_ARTICLE_FOUND, it.wasFound)
        } ?: event
    )
}

/**
 * These are the event and attribute names analytics receives; changing them changes what is
 * reported.
 */
const val PUSH_NOTIFICATION_TAPPED = "Push notifications: notification tapped"
const val PUSH_NOTIFICATION_PUBLISHER_ITEM_ID = "PublisherItemId"
const val PUSH_NOTIFICATION_ARTICLE_FOUND = "PushNotificationArticleFound"
