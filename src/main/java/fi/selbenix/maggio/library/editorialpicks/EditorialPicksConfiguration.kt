/*
 * Carries the editorial picks URL through an Android Parcel by writing it as a string and building
 * a new URL from that string on read.
 */
package fi.selbenix.maggio.library.editorialpicks

import android.os.Parcel
import android.os.Parcelable
import java.net.URL

data class EditorialPicksConfiguration(val url: URL) : Parcelable {
	/**
	 * The parcel must hold the string written by writeToParcel, because a null or malformed value
	 * makes the URL constructor throw.
	 */
	constructor(parcel: Parcel) : this(URL(parcel.readString())) {
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(url.toString())
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<EditorialPicksConfiguration> {
		override fun createFromParcel(parcel: Parcel): EditorialPicksConfiguration {
			return EditorialPicksConfiguration(parcel)
		}

		override fun newArray(size: Int): Array<EditorialPicksConfiguration?> {
			return arrayOfNulls(size)
		}
	}
}
