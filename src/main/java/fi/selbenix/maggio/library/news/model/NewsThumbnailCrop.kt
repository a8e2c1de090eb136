/*
 * Holds the center point used to crop a thumbnail, mapped from JSON by Gson and passed between
 * Android components as a Parcelable.
 */
package fi.selbenix.maggio.library.news.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

data class NewsThumbnailCrop(
    @SerializedName("center_x")
    val centerX: Float,
    @SerializedName("center_y")
    val centerY: Float
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeFloat(centerX)
        out.writeFloat(centerY)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<NewsThumbnailCrop> {
            // Kotlin evaluates arguments left to right, so the first float read becomes centerX
            // and the second becomes centerY. This matches the write order.
            override fun createFromParcel(parcel: Parcel) = NewsThumbnailCrop(parcel.readFloat(), parcel.readFloat())
            override fun newArray(size: Int) = arrayOfNulls<NewsThumbnailCrop>(size)
        }
    }
}
