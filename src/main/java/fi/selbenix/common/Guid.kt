/*
 * Wraps a string identifier and compares, hashes and parcels instances by that string alone.
 * newGuid returns null for an empty string or one of 1000 or more characters. Otherwise it
 * lowercases and then NFKD-normalizes the string, so "ABC" and "abc" give equal Guids. The parcel
 * path writes the stored string and reads it back without re-checking it.
 */
package fi.selbenix.common

import android.os.Parcel
import android.os.Parcelable
import java.text.Normalizer
import java.util.Locale
import java.util.UUID

class Guid private constructor(
    private val string: String
) : Parcelable {

    /**
     * Parsed again on every read, so a non-UUID string such as "abc" logs a warning and yields
     * null each time.
     */
    val uuid: UUID? get() {
        return try {
            UUID.fromString(this.string)
        } catch (throwable: Throwable) {
            Log.warn(throwable)
            null
        }
    }

    companion object {

        @JvmStatic
        fun newGuid(string: String): Guid? {
            if (!isValidGuidString(string)) {
                return null
            }
            return Guid(normalizedString(string))
        }

        private fun isValidGuidString(string: String?): Boolean =
            string?.isNotEmpty() == true && string.length < 1000

        private fun normalizedString(string: String): String =
            Normalizer.normalize(string.lowercase(), Normalizer.Form.NFKD)

        @JvmField
        val CREATOR: Parcelable.Creator<Guid> = object : Parcelable.Creator<Guid> {
            // Relies on writeToParcel having written a non-null string; a null read throws here.
            override fun createFromParcel(parcel: Parcel): Guid =
                Guid(parcel.readString()!!)

            override fun newArray(size: Int): Array<Guid?> =
                arrayOfNulls(size)
        }
    }

    // Equals & Hashcode

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is Guid) {
            return false
        }
        if (this.string != other.string) {
            return false
        }
        return true
    }

    override fun hashCode(): Int =
        string.hashCode()

    // Stringable

    override fun toString(): String =
        this.string

    // Parcelable

    override fun describeContents(): Int =
        0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.string)
    }
}
