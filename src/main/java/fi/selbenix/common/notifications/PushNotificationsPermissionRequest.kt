/*
 * Gson-mapped title and message for a notification permission prompt.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName

data class PushNotificationsPermissionRequest(
    @SerializedName("title") val title: String,
    @SerializedName("message") val message: String
)
