/*
 * Holds an asset's remote URL and local file name, mapped from JSON by Gson through the serialized
 * names and passed between Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsAsset(
    @SerializedName("remote_url")
    val url: String,
    @SerializedName("local_name")
    val localName: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(url)
        out.writeString(localName)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsAsset> {
            // Arguments read left to right, matching the write order of url then localName; the
            // non-null assertions throw if either string comes back null.
            override fun createFromParcel(parcel: Parcel) = NewsAsset(parcel.readString()!!, parcel.readString()!!)
            override fun newArray(size: Int) = arrayOfNulls<NewsAsset>(size)
        }
    }
}
