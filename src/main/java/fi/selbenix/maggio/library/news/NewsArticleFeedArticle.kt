/*
 * Models one article entry from a news feed, filled from JSON by Gson using the SerializedName
 * keys and passed between Android components as a Parcelable. The HTML body is stored as UTF-8
 * bytes and decoded again on every read, and the type string is mapped to an enum with NORMAL as
 * the fallback. writeToParcel and Creator.createFromParcel must use the same field order and the
 * same presence flags. equals and hashCode are written by hand so that the byte array is compared
 * by its content.
 */
package fi.selbenix.maggio.library.news

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.model.NewsArticleType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.editions.internal.provider.RawJsonAdapter
import java.util.Arrays
import java.util.Locale
import java.util.UUID

/**
 * rawValues and _uuid have no SerializedName. _uuid is a constructor var that takes part in
 * equals, so two otherwise equal articles stop being equal once only one of them has called
 * uuid().
 */
data class NewsArticleFeedArticle(
        @SerializedName("id") val id: String,
        @SerializedName("publisher_id") val publisherId: String,
        @SerializedName("analytics_data") @JsonAdapter(RawJsonAdapter::class) val analyticsData: String? = null,
        @SerializedName("layout") val layout: String? = null,
        @SerializedName("title") @JvmField val title: String? = null,
        @SerializedName("content_external_url") var contentExternalUrl: String? = null,
        @SerializedName("content_html_document") private val _contentHtmlDocument: ByteArray? = null,
        @SerializedName("photos") val photoGalleries: List<List<NewsPhoto>>? = null,
        @SerializedName("assets") val assets: List<NewsAsset>? = null,
        @SerializedName("type") val type: String? = null,
        @SerializedName("share_link_url") val shareLinkUrl: String? = null,
        @SerializedName("access_entitlements") val accessEntitlements: List<String>? = null,
        @SerializedName("metered") val metered: Boolean? = null,
        @SerializedName("prefers_overlay_paywall") val prefersOverlayPaywall: Boolean = false,
        var rawValues: Map<String, Any?>? = null,
        private var _uuid: UUID? = null,
) : NewsItem, Parcelable {

    override val itemType: NewsItem.NewsItemType
        get() = NewsItem.NewsItemType.ARTICLE

    /**
     * Builds a new String on every access and returns null when there are no document bytes.
     */
    val contentHTMLDocument: String?
        get() = _contentHtmlDocument?.let { String(it, Charsets.UTF_8) }

    val articleType: NewsArticleType
        get() {
            // valueOf throws for any unknown name, which the catch turns into a log entry and the
            // NORMAL fallback. ROOT casing keeps the result independent of the device locale, so
            // "normal" becomes NORMAL.
            try {
                // A null type skips the let entirely and returns NORMAL without logging.
                type?.let {
                    return NewsArticleType.valueOf(it.uppercase(Locale.ROOT))
                }
            } catch (e: Exception) {
                Log.error("Unsupported article type  ${type}")
            }

            return NewsArticleType.NORMAL
        }

    /**
     * Only these four fields carry over to the NewsArticle; every other field is dropped.
     */
    fun makeArticle(): NewsArticle =
            NewsArticle(
                    id = id,
                    publisherId = publisherId,
                    contentExternalUrl = contentExternalUrl,
                    title = title,
            )

    override fun toString(): String {
        // Arrays.toString prints the document bytes themselves rather than the array reference.
        return "NewsArticleFeedArticle(id=$id, publisherId=$publisherId, analyticsData=$analyticsData, layout=$layout, title=$title, contentExternalUrl=$contentExternalUrl, _contentHtmlDocument=${Arrays.toString(_contentHtmlDocument)}, photoGalleries=$photoGalleries, assets=$assets, type=$type, " +
                "shareLinkUrl=$shareLinkUrl, " +
                "accessEntitlements=$accessEntitlements, " +
                "metered=$metered, " +
                "prefersOverlayPaywall=$prefersOverlayPaywall, " +
                "rawValues=$rawValues, " +
                "_uuid=$_uuid)"
    }

    /**
     * Parses id as a UUID on the first call and caches it. If id is not in UUID form, fromString
     * throws, nothing is cached, and every later call throws again.
     */
    fun uuid(): UUID = _uuid ?: UUID.fromString(id).also { this._uuid = it }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NewsArticleFeedArticle) return false
        if (id != other.id) return false
        if (publisherId != other.publisherId) return false
        if (analyticsData != other.analyticsData) return false
        if (layout != other.layout) return false
        if (title != other.title) return false
        if (contentExternalUrl != other.contentExternalUrl) return false
        // The nullable contentEquals treats two null arrays as equal and otherwise compares the
        // arrays byte by byte.
        if (!_contentHtmlDocument.contentEquals(other._contentHtmlDocument)) return false
        if (photoGalleries != other.photoGalleries) return false
        if (assets != other.assets) return false
        if (type != other.type) return false
        if (shareLinkUrl != other.shareLinkUrl) return false
        if (accessEntitlements != other.accessEntitlements) return false
        if (metered != other.metered) return false
        if (prefersOverlayPaywall != other.prefersOverlayPaywall) return false
        if (rawValues != other.rawValues) return false
        if (_uuid != other._uuid) return false
        return true
    }

    /**
     * Uses the same fields as equals, folded as 31 * result + hash. A null field adds 0, and the
     * boolean adds 1 or 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + publisherId.hashCode()
        result = 31 * result + (analyticsData?.hashCode() ?: 0)
        result = 31 * result + (layout?.hashCode() ?: 0)
        result = 31 * result + (this.title?.hashCode() ?: 0)
        result = 31 * result + (contentExternalUrl?.hashCode() ?: 0)
        result = 31 * result + (_contentHtmlDocument?.contentHashCode() ?: 0)
        result = 31 * result + (photoGalleries?.hashCode() ?: 0)
        result = 31 * result + (assets?.hashCode() ?: 0)
        result = 31 * result + (type?.hashCode() ?: 0)
        result = 31 * result + (shareLinkUrl?.hashCode() ?: 0)
        result = 31 * result + (accessEntitlements?.hashCode() ?: 0)
        result = 31 * result + (metered?.hashCode() ?: 0)
        result = 31 * result + (if (prefersOverlayPaywall) 1 else 0)
        result = 31 * result + (rawValues?.hashCode() ?: 0)
        result = 31 * result + (this._uuid?.hashCode() ?: 0)
        return result
    }

    /**
     * True only when the URL is non-null and non-empty, so a URL of only spaces still counts as
     * external.
     */
    fun shouldBeLoadedFromExternalUrl(): Boolean {
        return !TextUtils.isEmpty(contentExternalUrl)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order of writes here is the wire format. Any change must be mirrored in
     * Creator.createFromParcel, or every later field is read from the wrong position.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeString(publisherId)
        out.writeString(analyticsData)
        out.writeString(layout)
        out.writeString(title)
        out.writeString(contentExternalUrl)
        out.writeByteArray(_contentHtmlDocument)
        // Layout is a presence int, then the gallery count, then for each gallery its photo count
        // followed by its photos. Two galleries of 3 and 1 photos give 1, 2, 3, then three photos,
        // then 1, then one photo.
        if (photoGalleries == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(photoGalleries.size)
            for (c in photoGalleries) {
                out.writeInt(c.size)
                for (p in c) {
                    p.writeToParcel(out, flags)
                }
            }
        }
        if (assets == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(assets.size)
            for (p in assets) {
                p.writeToParcel(out, flags)
            }
        }
        out.writeString(type)
        out.writeString(shareLinkUrl)
        // writeStringList and createStringArrayList handle null themselves, so no presence flag is
        // written here.
        out.writeStringList(accessEntitlements)
        // Written as one int when null and two ints when set, so true becomes 1, 1 and false
        // becomes 1, 0.
        if (metered == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (metered) 1 else 0)
        }
        out.writeInt(if (prefersOverlayPaywall) 1 else 0)
        if (rawValues == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // rawValues is a mutable var, so it cannot be smart-cast after the null check and
            // needs the assertion. writeValue only accepts value types that Parcel can write and
            // throws for any other type.
            out.writeInt(rawValues!!.size)
            for ((key, value) in rawValues!!) {
                out.writeString(key)
                out.writeValue(value)
            }
        }
        // writeSerializable also accepts null, and readSerializable then returns null.
        out.writeSerializable(_uuid)
    }

    class Creator : Parcelable.Creator<NewsArticleFeedArticle> {
        /**
         * The reads follow writeToParcel exactly. The assertions on id and publisherId throw if a
         * null string is read, which is what happens when the parcel data is out of step.
         */
        override fun createFromParcel(parcel: Parcel): NewsArticleFeedArticle {
            return NewsArticleFeedArticle(
                    id = parcel.readString()!!,
                    publisherId = parcel.readString()!!,
                    analyticsData = parcel.readString(),
                    layout = parcel.readString(),
                    title = parcel.readString(),
                    contentExternalUrl = parcel.readString(),
                    _contentHtmlDocument = parcel.createByteArray(),
                    photoGalleries = if (parcel.readInt() == 0) {
                        null
                    } else {
                        val s = parcel.readInt()
                        // Galleries are rebuilt as ArrayLists, with each list sized up front from
                        // the written count.
                        val p = ArrayList<ArrayList<NewsPhoto>>(s)
                        for (i in 0 until s) {
                            val n = parcel.readInt()
                            val a = ArrayList<NewsPhoto>(n)
                            for (j in 0 until n) {
                                a.add(NewsPhoto.CREATOR.createFromParcel(parcel)!!)
                            }
                            p.add(a)
                        }
                        p
                    },
                    assets = if (parcel.readInt() == 0) {
                        null
                    } else {
                        val s = parcel.readInt()
                        val a = ArrayList<NewsAsset>(s)
                        for (i in 0 until s) {
                            a.add(NewsAsset.CREATOR.createFromParcel(parcel)!!)
                        }
                        a
                    },
                    type = parcel.readString(),
                    shareLinkUrl = parcel.readString(),
                    accessEntitlements = parcel.createStringArrayList(),
                    metered = if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                    prefersOverlayPaywall = parcel.readInt() != 0,
                    rawValues = if (parcel.readInt() == 0) null else {
                        val s = parcel.readInt()
                        // LinkedHashMap keeps the entries in the order they were written.
                        val p = LinkedHashMap<String, Any?>(s)
                        for (i in 0 until s) {
                            // This class's loader is used to resolve the classes of the written
                            // values.
                            p[parcel.readString()!!] = parcel.readValue(NewsArticleFeedArticle::class.java.classLoader)
                        }
                        p
                    },
                    _uuid = parcel.readSerializable() as UUID?,
            )
        }

        override fun newArray(size: Int): Array<NewsArticleFeedArticle?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Android looks up a static field named CREATOR when unparcelling, and JvmField exposes
         * this value as that field.
         */
        @JvmField val CREATOR: Parcelable.Creator<NewsArticleFeedArticle> = Creator()
    }
}
