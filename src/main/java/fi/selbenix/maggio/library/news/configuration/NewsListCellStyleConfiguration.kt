/*
 * Bundles the colors, top padding, text styles and an optional asset name for news list cells so
 * they can pass between Android components as a Parcelable. writeToParcel writes four ints, then
 * twelve nested TextViewStyleConfiguration objects, then one nullable string. The Parcel
 * constructor reads them back in exactly that order, and CREATOR sends all unparceling through
 * that constructor. Any field that is added, removed or reordered must change on both sides in the
 * same position, or later values will be read into the wrong fields.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.maggio.library.model.TextViewStyleConfiguration

data class NewsListCellStyleConfiguration(
    val backgroundColor: Int,
    val firstRowPaddingTop: Int,
    val sectionDividerBackgroundColor: Int,
    val featureBackgroundColor: Int,
    val feedTitleStyle: TextViewStyleConfiguration,
    val titleStyle: TextViewStyleConfiguration,
    val dateStyle: TextViewStyleConfiguration,
    val summaryStyle: TextViewStyleConfiguration,
    val kickerStyle: TextViewStyleConfiguration,
    val statusLabelStyle: TextViewStyleConfiguration,
    val statusLabelOverlayStyle: TextViewStyleConfiguration,
    val listGroupTitleStyle: TextViewStyleConfiguration,
    val listItemDateStyle: TextViewStyleConfiguration,
    val listItemTitleStyle: TextViewStyleConfiguration,
    val sectionDividerTitleStyle: TextViewStyleConfiguration,
    val bylineStyle: TextViewStyleConfiguration,
    val noAccessItemAsset: String?
) : Parcelable {

    /**
     * Each `!!` makes unparceling throw if a style comes back null. Since all twelve style fields
     * are non-null, writeToParcel never writes a null style. readString alone may return null,
     * which matches the nullable noAccessItemAsset.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readParcelable(TextViewStyleConfiguration::class.java.classLoader)!!,
        parcel.readString()
    )

    /**
     * Returning 0 reports that no special contents such as file descriptors are written.
     */
    override fun describeContents() = 0

    /**
     * The flags in `i` are passed unchanged to each nested writeParcelable, so every style is
     * written with the same flags.
     */
    override fun writeToParcel(parcel: Parcel, i: Int) {
        parcel.writeInt(backgroundColor)
        parcel.writeInt(firstRowPaddingTop)
        parcel.writeInt(sectionDividerBackgroundColor)
        parcel.writeInt(featureBackgroundColor)
        parcel.writeParcelable(feedTitleStyle, i)
        parcel.writeParcelable(titleStyle, i)
        parcel.writeParcelable(dateStyle, i)
        parcel.writeParcelable(summaryStyle, i)
        parcel.writeParcelable(kickerStyle, i)
        parcel.writeParcelable(statusLabelStyle, i)
        parcel.writeParcelable(statusLabelOverlayStyle, i)
        parcel.writeParcelable(listGroupTitleStyle, i)
        parcel.writeParcelable(listItemDateStyle, i)
        parcel.writeParcelable(listItemTitleStyle, i)
        parcel.writeParcelable(sectionDividerTitleStyle, i)
        parcel.writeParcelable(bylineStyle, i)
        // writeString accepts null, so a missing asset is written as null and read back as null.
        parcel.writeString(noAccessItemAsset)
    }

    companion object CREATOR : Parcelable.Creator<NewsListCellStyleConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsListCellStyleConfiguration =
            NewsListCellStyleConfiguration(parcel)

        /**
         * The array starts out all null; callers fill its slots.
         */
        override fun newArray(size: Int): Array<NewsListCellStyleConfiguration?> =
            arrayOfNulls(size)
    }
}
