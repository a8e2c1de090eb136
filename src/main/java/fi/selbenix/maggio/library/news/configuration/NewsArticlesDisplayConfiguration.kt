/*
 * Holds the colours, flags and close-mode text that decide how news articles and the paymeter are
 * shown, and moves them across Android Parcels. writeToParcel writes the fields in constructor
 * order, with booleans as 1 or 0. Creator reads them back in that same order, so the two must be
 * changed together. articleCloseMode parses the stored text again on every access.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.maggio.library.model.ArticleCloseMode
import java.util.Locale

data class NewsArticlesDisplayConfiguration(
        val articleBrowserBackgroundColor: ColorGroup,
        val articleBrowserTintColor: ColorGroup,
        val articleBrowserForegroundColor: ColorGroup,
        val articleBrowserDividerColor: ColorGroup,
        val showArticleCounter: Boolean,
        val paymeterBackgroundColor: ColorGroup,
        val paymeterTextColor: ColorGroup,
        val articleCloseModeRawValue: String,
        val allowWebViewUserZoom: Boolean
) : Parcelable {

    /**
     * Upper-casing with Locale.ROOT keeps the result the same whatever the device locale is, so
     * "swipe" becomes "SWIPE". valueOf throws IllegalArgumentException if the text names no
     * constant.
     */
    val articleCloseMode: ArticleCloseMode
        get() = ArticleCloseMode.valueOf(articleCloseModeRawValue.uppercase(Locale.ROOT))

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(articleBrowserBackgroundColor, flags)
        out.writeParcelable(articleBrowserTintColor, flags)
        out.writeParcelable(articleBrowserForegroundColor, flags)
        out.writeParcelable(articleBrowserDividerColor, flags)
        out.writeInt(if (showArticleCounter) 1 else 0)
        out.writeParcelable(paymeterBackgroundColor, flags)
        out.writeParcelable(paymeterTextColor, flags)
        out.writeString(articleCloseModeRawValue)
        out.writeInt(if (allowWebViewUserZoom) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<NewsArticlesDisplayConfiguration> {
        override fun createFromParcel(parcel: Parcel): NewsArticlesDisplayConfiguration {
            val classLoader = NewsArticlesDisplayConfiguration::class.java.classLoader
            // Reads in exactly the order writeToParcel wrote. Each !! throws if a colour group or
            // the string came back null, and readInt() != 0 turns 1 back into true.
            return NewsArticlesDisplayConfiguration(parcel.readParcelable<ColorGroup>(classLoader)!!, parcel.readParcelable<ColorGroup>(classLoader)!!, parcel.readParcelable<ColorGroup>(classLoader)!!, parcel.readParcelable<ColorGroup>(classLoader)!!, parcel.readInt() != 0, parcel.readParcelable<ColorGroup>(classLoader)!!, parcel.readParcelable<ColorGroup>(classLoader)!!, parcel.readString()!!, parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<NewsArticlesDisplayConfiguration?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField val CREATOR: Parcelable.Creator<NewsArticlesDisplayConfiguration> = Creator()
    }
}
