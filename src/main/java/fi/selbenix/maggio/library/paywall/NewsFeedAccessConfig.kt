/*
 * Holds a news feed's access settings: whether full articles are free and which entitlement names
 * grant access. It implements Parcelable by hand so it can be passed between Android components.
 */
package fi.selbenix.maggio.library.paywall

import android.os.Parcel
import android.os.Parcelable

public data class NewsFeedAccessConfig(val freeFullArticleAccess: Boolean,
                                       val accessEntitlements: List<String>) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them, the int flag first and then the list; a
     * null list throws.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt() != 0,
        parcel.createStringArrayList()!!)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (freeFullArticleAccess) 1 else 0)
        parcel.writeStringList(accessEntitlements)
    }

    override fun describeContents(): Int = 0

    public companion object {
        @JvmField
        public val CREATOR: Parcelable.Creator<NewsFeedAccessConfig> =
            object : Parcelable.Creator<NewsFeedAccessConfig> {
                override fun createFromParcel(parcel: Parcel): NewsFeedAccessConfig {
                    return NewsFeedAccessConfig(parcel)
                }

                override fun newArray(size: Int): Array<NewsFeedAccessConfig?> {
                    return arrayOfNulls(size)
                }
            }

        /**
         * Builds a config with no entitlements; full access defaults to false.
         */
        public fun empty(freeFullArticleAccess: Boolean = false): NewsFeedAccessConfig =
            NewsFeedAccessConfig(freeFullArticleAccess, emptyList())
    }
}
