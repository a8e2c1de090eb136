package fi.selbenix.maggio.library.util

import com.google.gson.annotations.SerializedName

/**
 * A config text in forms for a count: "zero" (when given) for 0, "one" for 1 and "other" for the
 * rest; "%d" in the chosen form becomes the count.
 */
data class PluralFormatString(
    @SerializedName("zero") val zero: String? = null,
    @SerializedName("one") val one: String? = null,
    @SerializedName("other") val other: String = "",
) {
    fun formattedForCount(count: Int): String {
        val format = when {
            // Without a zero form, 0 uses "other": "%d items" gives "0 items".
            count == 0 && zero != null -> zero
            count == 1 && one != null -> one
            else -> other
        }
        // Every "%d" is replaced; other format markers are left untouched.
        return format.replace("%d", count.toString())
    }
}
