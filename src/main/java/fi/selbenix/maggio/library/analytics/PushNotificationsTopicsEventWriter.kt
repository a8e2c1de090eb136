/*
 * Writes push notification analytics events to LibraryAnalytics: the master switch state, a single
 * topic's switch state, and the token with its subscribed topics. Each function builds one Event
 * named by a constant below and attaches attributes keyed by the other constants.
 */
package fi.selbenix.maggio.library.analytics

import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.event.LibraryAnalytics

fun onMasterSwitchChange(enabled: Boolean) {
    LibraryAnalytics.write(
        Event.create(PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED)
            .withAttribute(PUSH_NOTIFICATION_MASTER_STATE, enabled),
    )
}

fun onTopicDidChangeSelection(topicId: String, enabled: Boolean) {
    LibraryAnalytics.write(
        Event.create(PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED)
            .withAttribute(PUSH_NOTIFICATION_TOPIC_ID, topicId)
            .withAttribute(PUSH_NOTIFICATION_TOPIC_STATE, enabled),
    )
}

fun sendNotificationsSubscriptionStatus(notificationToken: String, existingTopics: Array<String>?) {
   LibraryAnalytics.write(
       Event.create(PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS)
           .withAttribute(PUSH_NOTIFICATION_TOKEN, notificationToken)
           .withAttribute(PUSH_NOTIFICATION_SUBSCRIBED_TOPICS, topicsToString(existingTopics))
   )
}

/**
 * Sorting makes the value independent of topic order, so ["sports", "news"] becomes "news,
 * sports"; a null array gives an empty string.
 */
private fun topicsToString(topics: Array<String>?): String =
    if (topics != null) topics.sortedArray().joinToString() else ""

/**
 * These are event names; the constants from PUSH_NOTIFICATION_MASTER_STATE onward are attribute
 * keys.
 */
const val PUSH_NOTIFICATIONS_MASTER_SWITCH_CHANGED = "Push notifications: master switch changed"
const val PUSH_NOTIFICATIONS_TOPIC_SWITCH_CHANGED = "Push notifications: topic switch changed"
const val PUSH_NOTIFICATIONS_SUBSCRIPTION_STATUS = "Push notifications: subscription status"

const val PUSH_NOTIFICATION_MASTER_STATE = "PushNotificationMasterState"
const val PUSH_NOTIFICATION_TOPIC_ID = "PushNotificationTopicID"
const val PUSH_NOTIFICATION_TOPIC_STATE = "PushNotificationTopicState"
const val PUSH_NOTIFICATION_TOKEN = "PushNotificationToken"
const val PUSH_NOTIFICATION_SUBSCRIBED_TOPICS = "PushNotificationSubscribedTopics"
