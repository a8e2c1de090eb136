/*
 * Gson-mapped push setup: the app id, the URL to register with, the texts and list of topics, and
 * an optional permission prompt.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName

import java.net.URL

data class PushNotificationsConfiguration(
    @SerializedName("push_app_id") val appId: String,
    @SerializedName("registration_url") val registrationUrl: URL,
    @SerializedName("topics_description") val topicsDescription: String,
    @SerializedName("topics_title") val topicsTitle: String?,
    @SerializedName("topics") val topics: List<PushNotificationTopic>,
    @SerializedName("permission_request") val permissionRequest: PushNotificationsPermissionRequest?
)
