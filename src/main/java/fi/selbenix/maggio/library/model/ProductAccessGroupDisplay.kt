/*
 * Carries two product group display names, read from JSON by Gson and passed between Android
 * components as a Parcelable.
 */
package fi.selbenix.maggio.library.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Display names for accessible and inaccessible product groups.
 */
data class ProductAccessGroupDisplay(
    @SerializedName("accessible_group_name")
    val accessibleGroupName: String,
    @SerializedName("inaccessible_group_name")
    val inaccessibleGroupName: String
) : Parcelable {

    /**
     * Reads the fields in the same order writeToParcel writes them; a null string in the parcel
     * throws a NullPointerException through !!.
     */
    constructor(parcel: Parcel) : this(
        accessibleGroupName = parcel.readString()!!,
        inaccessibleGroupName = parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(accessibleGroupName)
        parcel.writeString(inaccessibleGroupName)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android finds this CREATOR to rebuild instances from a parcel; newArray returns an array of
     * nulls for the framework to fill.
     */
    companion object CREATOR : Parcelable.Creator<ProductAccessGroupDisplay> {
        override fun createFromParcel(parcel: Parcel): ProductAccessGroupDisplay {
            return ProductAccessGroupDisplay(parcel)
        }

        override fun newArray(size: Int): Array<ProductAccessGroupDisplay?> {
            return arrayOfNulls(size)
        }
    }
}
