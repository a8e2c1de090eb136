/*
 * Gson-mapped description of one push notification topic.
 */
package fi.selbenix.common.notifications

import com.google.gson.annotations.SerializedName

data class PushNotificationTopic(
    @SerializedName("id") val id: String,
    @SerializedName("auto_enable") private val _autoEnable: Boolean? = false,
    @SerializedName("name") val name: String? = null,
    @SerializedName("description") val description: String? = null
) {
    /**
     * Exposes auto_enable as a plain Boolean, treating a null value as false.
     */
    val autoEnable: Boolean
        get() = _autoEnable ?: false
}
