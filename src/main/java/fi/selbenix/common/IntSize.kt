package fi.selbenix.common

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A width and height in whole units (pixels or dp, as the owner says).
 */
@Parcelize
data class IntSize(
    @JvmField val width: Int,
    @JvmField val height: Int
) : Parcelable
