/*
 * Holds a news feed client's settings, filled from JSON through the Gson serialized names, and
 * flattens them into an Android Parcel and rebuilds them from it. writeToParcel and the CREATOR
 * must walk the fields in the same order: url, the optional free-access flag, three strings, the
 * optional merge config, two booleans, the optional display config, then the access config. Each
 * nullable Boolean or nested object is preceded by an int marker, 0 for absent and 1 for present.
 * The last two fields have no serialized name and are mutable vars.
 */
package fi.selbenix.maggio.library.news.configuration

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig

data class NewsFeedClientConfiguration(
    @SerializedName("url")
    val url: String,

    // Defaults to null (missing value)
    @SerializedName("free_full_article_access")
    val freeFullArticleAccess: Boolean? = null,

    @SerializedName("embedded_title")
    val embeddedTitle: String? = null,

    @SerializedName("section_id_filter")
    val sectionIdFilter: String? = null,

    @SerializedName("ad_slot_identifier")
    val adSlotIdentifier: String? = null,

    @SerializedName("merge")
    val mergeConfig: NewsFeedMergeConfiguration? = null,

    @SerializedName("send_authorization_header")
    val sendAuthorizationHeader: Boolean = false,

    @SerializedName("skip_background_refresh")
    val skipBackgroundRefresh: Boolean = false,

    var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null,

    // Set by the caller to provide access to information about paywall
    var accessConfig: NewsFeedAccessConfig = NewsFeedAccessConfig.empty()

) : Parcelable {

    /**
     * Returning 0 declares that the parcel holds no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.url)
        // Two ints encode three states: 0 alone for null, or 1 followed by 1 or 0; for example
        // false writes 1 then 0.
        if (freeFullArticleAccess == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (freeFullArticleAccess) 1 else 0)
        }
        out.writeString(this.embeddedTitle)
        out.writeString(this.sectionIdFilter)
        out.writeString(this.adSlotIdentifier)
        // The marker tells the reader whether to call the nested creator, which would otherwise
        // read data that was never written.
        if (this.mergeConfig == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            this.mergeConfig.writeToParcel(out, flags)
        }
        out.writeInt(if (sendAuthorizationHeader) 1 else 0)
        out.writeInt(if (skipBackgroundRefresh) 1 else 0)
        if (this.articlesDisplayConfiguration == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The !! is needed because a mutable var property cannot be smart cast after the null
            // check.
            this.articlesDisplayConfiguration!!.writeToParcel(out, flags)
        }
        // No marker here because accessConfig is non-null, so the reader always calls its creator.
        this.accessConfig.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsFeedClientConfiguration> = object : Parcelable.Creator<NewsFeedClientConfiguration> {
            override fun createFromParcel(parcel: Parcel): NewsFeedClientConfiguration {
                // readString gives a nullable value, and the url!! further down throws if the
                // parcel held null at this position.
                val url: String? = parcel.readString()

                val hasFreeFullArticleAccess = parcel.readInt() != 0
                // The second int is read only when the marker is nonzero, mirroring the writer; a
                // 0 marker leaves the value null.
                val freeFullArticleAccess = if (hasFreeFullArticleAccess) parcel.readInt() != 0 else null

                val embeddedTitle: String? = parcel.readString()
                val sectionIdFilter: String? = parcel.readString()
                val adSlotIdentifier: String? = parcel.readString()
                var mergeConfig: NewsFeedMergeConfiguration? = null
                val hasMergeConfig = parcel.readInt() != 0
                if (hasMergeConfig) {
                    mergeConfig = NewsFeedMergeConfiguration.CREATOR.createFromParcel(parcel)
                }
                val sendAuthorizationHeader = parcel.readInt() != 0
                val skipBackgroundRefresh = parcel.readInt() != 0

                var articlesDisplayConfiguration: NewsArticlesDisplayConfiguration? = null
                val hasArticlesDisplayConfiguration = parcel.readInt() != 0
                if (hasArticlesDisplayConfiguration) {
                    articlesDisplayConfiguration =
                        NewsArticlesDisplayConfiguration.CREATOR.createFromParcel(parcel)
                }
                // This must stay the last read, matching the write order, or every later field
                // would be misread.
                val accessConfig = NewsFeedAccessConfig.CREATOR.createFromParcel(parcel)

                return NewsFeedClientConfiguration(url!!,
                    freeFullArticleAccess,
                    embeddedTitle,
                    sectionIdFilter,
                    adSlotIdentifier,
                    mergeConfig,
                    sendAuthorizationHeader,
                    skipBackgroundRefresh,
                    articlesDisplayConfiguration,
                    accessConfig)
            }

            // Parcelable.Creator requires a typed array of the given size, filled here with nulls.
            override fun newArray(size: Int): Array<NewsFeedClientConfiguration?> {
                return arrayOfNulls(size)
            }

        }
    }
}
