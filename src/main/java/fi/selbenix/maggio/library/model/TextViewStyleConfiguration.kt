/*
 * Carries a text style (font, size, line height, color group, uppercase flag) across Parcel
 * boundaries. writeToParcel and the nested Creator must handle the fields in the same order,
 * because a Parcel stores values by position, not by name.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.appconfig.ColorGroup

data class TextViewStyleConfiguration(
    val fontName: String,
    val fontSize: Float,
    val lineHeightMode: LineHeightMode,
    val color: ColorGroup,
    val uppercase: Boolean = false,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(fontName)
        out.writeFloat(fontSize)
        lineHeightMode.writeToParcel(out, flags)
        out.writeParcelable(color, flags)
        // Stored as 1 or 0; on reading, any nonzero int becomes true.
        out.writeInt(if (uppercase) 1 else 0)
    }

    class Creator : Parcelable.Creator<TextViewStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel) : TextViewStyleConfiguration {
            return TextViewStyleConfiguration(
                parcel.readString()!!,
                parcel.readFloat(),
                LineHeightMode.CREATOR.createFromParcel(parcel),
                parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader) ?: throw NullPointerException(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<TextViewStyleConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Exposed as a static field, which is where Android looks up a Parcelable's creator.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextViewStyleConfiguration> = Creator()
    }
}
