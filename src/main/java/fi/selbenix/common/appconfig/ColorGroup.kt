/*
 * Pairs a dark-theme and a light-theme color as ARGB ints, picks between them by the context's
 * dark mode, and can be passed through a Parcel.
 */
package fi.selbenix.common.appconfig

import android.content.Context
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.utils.isDarkModeEnabled

public data class ColorGroup(
    public val dark: Int,
    public val light: Int,
) : Parcelable {
    /**
     * Uses one color for both themes, as transparent does below.
     */
    public constructor(color: Int) : this(dark = color, light = color)

    public fun colorForCurrentTheme(context: Context?): Int {
        // Without a context, the light color is returned.
        return if (context == null) {
            light
        } else {
            if (context.isDarkModeEnabled()) dark else light
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(dark)
        parcel.writeInt(light)
    }

    public companion object {
        @Suppress("ktlint:standard:property-naming")
        @JvmField
        public val CREATOR: Parcelable.Creator<ColorGroup> = object : Parcelable.Creator<ColorGroup> {
            override fun createFromParcel(parcel: Parcel): ColorGroup {
                // Reads in the order writeToParcel writes, dark then light, which matches the
                // primary constructor's parameter order.
                return ColorGroup(parcel.readInt(), parcel.readInt())
            }

            override fun newArray(size: Int): Array<ColorGroup?> = arrayOfNulls(size)
        }

        /**
         * White on dark and black on light; the background is the inverse.
         */
        public val defaultForeground: ColorGroup = ColorGroup(dark = 0xFFFFFFFF.toInt(), light = 0xFF000000.toInt())
        public val defaultBackground: ColorGroup = ColorGroup(dark = 0xFF000000.toInt(), light = 0xFFFFFFFF.toInt())
        public val transparent: ColorGroup = ColorGroup(color = Color.TRANSPARENT)
    }
}
