/*
 * Describes a news photo: its remote URL, caption, local file name, publisher URL and flags,
 * mapped from JSON by Gson and passed between Android components as a Parcelable. writeToParcel
 * and CREATOR must keep the same field order.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsPhoto(
    @SerializedName("remote_url")
    val url: String,
    @SerializedName("caption")
    val caption: String?,
    @SerializedName("local_name")
    val localName: String?,
    @SerializedName("publisher_remote_url")
    val publisherUrl: String?,
    @SerializedName("required_by_html")
    val requiredByHtml: Boolean,
    @SerializedName("analytics_data")
    val analyticsData: String?,
    @SerializedName("scale_to_device_dimensions")
    val canScale: Boolean
) : Parcelable {
    /**
     * Returns true when the given URL equals the publisher URL or the local name. The photo's own
     * remote url is not compared.
     */
    fun matchesUrl(url: String): Boolean {
        return publisherUrl == url || url == localName
    }

    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) = with(out) {
        writeString(url)
        writeString(caption)
        writeString(localName)
        writeString(publisherUrl)
        // Each flag is stored as an int, 1 or 0. It is read back as true for any nonzero value.
        writeInt(if (requiredByHtml) 1 else 0)
        writeString(analyticsData)
        writeInt(if (canScale) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsPhoto> {
            override fun createFromParcel(parcel: Parcel) = with(parcel) {
                NewsPhoto(
                    readString()!!,
                    readString(),
                    readString(),
                    readString(),
                    readInt() != 0,
                    readString(),
                    readInt() != 0
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<NewsPhoto>(size)
        }
    }
}
