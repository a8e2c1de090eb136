/*
 * Holds feed merge settings: a function asset name, an optional timeout and a list of URLs, loaded
 * through Gson and carried in a Parcel. The timeout is stored raw as a nullable value and read
 * through a getter that substitutes 5. In the parcel the string comes first, then a presence
 * marker with the optional int, then a count followed by each URL as a Serializable.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import java.io.Serializable
import java.net.URL

data class NewsFeedMergeConfiguration(
    @SerializedName("function_asset")
    val functionAsset: String,

    @SerializedName("timeout")
    val _timeout: Int?,

    @SerializedName("urls")
    val urls: List<URL>
) : Parcelable {

    // Falls back to 5 when no timeout is configured
    val timeout: Int
        get() = this._timeout ?: 5

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(functionAsset)
        // The raw _timeout is written, not the defaulted getter, so a missing timeout comes back
        // null instead of becoming 5.
        val timeout = this._timeout
        if (timeout == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(timeout)
        }
        // The count comes first so the reader knows how many objects follow; for example two URLs
        // write 2 and then two serialized values.
        out.writeInt(this.urls.size)
        for (url in this.urls) {
            out.writeSerializable(url)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsFeedMergeConfiguration> = object: Parcelable.Creator<NewsFeedMergeConfiguration> {
            override fun createFromParcel(parcel: Parcel): NewsFeedMergeConfiguration {
                val functionAsset = parcel.readString()
                var timeout: Int? = null
                val hasTimeout = parcel.readInt() != 0
                if (hasTimeout) {
                    timeout = parcel.readInt()
                }
                // The count both pre-sizes the list and bounds the loop, so a count of zero gives
                // an empty list.
                val urlCount = parcel.readInt()
                val urls: MutableList<Serializable?> = ArrayList(urlCount)
                for (i in 0 until urlCount) {
                    urls.add(parcel.readSerializable())
                }
                @Suppress("UNCHECKED_CAST")
                val urlList = urls as List<URL>

                // functionAsset!! throws if the string read back is null.
                return NewsFeedMergeConfiguration(functionAsset!!, timeout, urlList)
            }

            override fun newArray(size: Int): Array<NewsFeedMergeConfiguration?> {
                return arrayOfNulls(size)
            }

        }
    }
}
