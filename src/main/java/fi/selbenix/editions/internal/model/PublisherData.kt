/*
 * Holds the publisher display name that Gson reads from "PublisherDisplayName", possibly null.
 */
package fi.selbenix.editions.internal.model

import com.google.gson.annotations.SerializedName

internal data class PublisherData(
    @SerializedName("PublisherDisplayName")
    val publisherDisplayName: String?
)
