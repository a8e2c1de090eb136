/*
 * Models one news feed article as Gson fills it from JSON keys, with getters that turn raw strings
 * into enums, colors and text, and a hand-written Parcelable form. Gson or the constructor sets
 * the fields. The getters read them without changing them, apart from the lazily cached UUID, the
 * clearable HTML bytes and the growable children list. writeToParcel emits every field in one
 * fixed order, and Creator.createFromParcel reads them back in exactly that order, so the two must
 * change together. Child articles are parceled recursively through the same CREATOR.
 */
package fi.selbenix.maggio.library.news

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log
import fi.selbenix.maggio.library.news.model.NewsArticleType
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import fi.selbenix.maggio.library.news.model.NewsThumbnailCrop
import fi.selbenix.maggio.library.news.styles.NewsListCellLayoutStyle
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Date
import java.util.UUID

data class NewsArticle(
    @SerializedName("id")
    public val id: String,

    @SerializedName("publisher_id")
    val publisherId: String,

    @JvmField
    @SerializedName("date")
    val date: Date? = null,

    @SerializedName("updated_date")
    val updatedDate: Date? = null,

    @SerializedName("kicker")
    val kicker: String? = null,

    @SerializedName("section_title")
    val sectionTitle: String? = null,

    @SerializedName("section_id")
    private val sectionId: String? = null,

    @SerializedName("list_layout_style")
    val listLayoutStyle: String? = null,

    @SerializedName("layout")
    val layout: String? = null,

    @SerializedName("content_external_url")
    var contentExternalUrl: String? = null,

    @SerializedName("summary")
    val headlineSummary: String? = null,

    @JvmField
    @SerializedName("title")
    val title: String? = null,

    @SerializedName("content_html_document")
    private var _contentHtmlDocument: ByteArray? = null,

    @SerializedName("photos")
    val photoGalleries: List<List<NewsPhoto>>? = null,

    @SerializedName("assets")
    val assets: List<NewsAsset>? = null,

    @SerializedName("list_group_title")
    val listGroupTitle: String? = null,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("status_label")
    val statusLabel: String? = null,

    @SerializedName("status_label_color")
    val statusLabelColorString: String? = null,

    @SerializedName("byline")
    val byline: String? = null,

    @SerializedName("metered_paywall")
    val meteredPaywallAccess: String? = null,

    @SerializedName("swipe_disabled")
    val swipeDisabled: Boolean = false,

    @SerializedName("background_color")
    val backgroundColorString: String? = null,

    @SerializedName("content_hash")
    val contentHash: String? = null,

    @SerializedName("parent")
    val parent: String? = null,

    @SerializedName("list_image_url")
    val listImageUrl: String? = null,

    @SerializedName("use_raw_list_image_url")
    val useRawListImageUrl: Boolean? = null,

    @SerializedName("thumbnail_crop")
    val thumbnailCrop: NewsThumbnailCrop? = null,

    @SerializedName("image_width")
    val imageWidth: Int = 0,

    @SerializedName("image_height")
    val imageHeight: Int = 0,

    @SerializedName("image_crop")
    val imageCrop: NewsImageCrop? = null,

    @SerializedName("collection_header_icon_asset")
    private val _collectionIconAsset: String? = null,

    @SerializedName("collection_header_title")
    val collectionTitle: String? = null,

    @SerializedName("collection_header_subtitle")
    private val _collectionSubtitle: String? = null,

    @SerializedName("children")
    var children: MutableList<NewsArticle>? = null,

    @SerializedName("impression_beacons")
    val impressionBeacons: List<URL>? = null,

    @SerializedName("external_browser_url")
    val externalBrowserUrl: URL? = null,

    @SerializedName("offline_enabled")
    val offlineEnabled: Boolean = false,

    var newsFeedAccessConfig: NewsFeedAccessConfig? = null,
    var sourceFeedUrl: String? = null,

    private var _uuid: UUID? = null,
    var rawValues: Map<String, Any?>? = null,
) : NewsItem, Parcelable {

    // The icon asset is exposed only when collectionTitle is non-null. A set asset with a null
    // title yields null.
    public val collectionIconAsset: String?
        get() = collectionTitle?.let { _collectionIconAsset }

    // This follows the same rule as collectionIconAsset: no collectionTitle means no subtitle.
    public val collectionSubtitle: String?
        get() = collectionTitle?.let { _collectionSubtitle }

    // The stored bytes are decoded as UTF-8 into a new String on every access. Callers in loops
    // pay for the decode each time, and null bytes give null.
    val contentHTMLDocument: String? get() {
        _contentHtmlDocument?.let { return String(_contentHtmlDocument!!, StandardCharsets.UTF_8) }
        return null
    }

    // The stored string is expected without a leading hash, so "FF0000" becomes "#FF0000" and
    // parses to red. A null string becomes "#null", which fails to parse, so it and any other
    // unparseable value give transparent.
    fun statusLabelColor(): Int {
        return try {
            Color.parseColor("#$statusLabelColorString")
        } catch (e: Exception) {
            Color.TRANSPARENT
        }
    }

    // The first call parses id as a UUID and caches it in _uuid, and later calls return the cache.
    // An id not in UUID form makes UUID.fromString throw, and nothing here catches it.
    fun uuid(): UUID {

        _uuid?.let { return it }

        _uuid = UUID.fromString(id)
        return _uuid!!
    }

    // After this, contentHTMLDocument returns null, and isContentless becomes true unless
    // contentExternalUrl is non-empty.
    public fun clearContentHTMLDocument() {
        _contentHtmlDocument = null
    }

    // listLayoutStyle takes priority. layout is used only when listLayoutStyle is null.
    val layoutStyle: String?
        get() {
            listLayoutStyle?.let { return it }
            return layout
        }

    // A FEATURE article type forces FEATURED whatever the style strings say. Otherwise a style
    // whose upper-cased text names a constant maps to it, any other style maps to UNRECOGNIZED,
    // and no style at all maps to NONE.
    val listLayoutStyleType: NewsListCellLayoutStyle
        get() {
            if (getArticleType() === NewsArticleType.FEATURE) {
                return NewsListCellLayoutStyle.FEATURED
            }
            return layoutStyle?.let { style ->
                try {
                    NewsListCellLayoutStyle.valueOf(style.uppercase())
                } catch (e: Exception) {
                    NewsListCellLayoutStyle.UNRECOGNIZED
                }
            } ?: NewsListCellLayoutStyle.NONE
        }

    // The comparison is case-sensitive. Null and "metered" both give METERED, while a value such
    // as "FREE" counts as unknown, logs a warning and also gives METERED.
    val meteredPaywallAccessType: MeteredPaywallAccess
        get() {
            if (meteredPaywallAccess == null || "metered" == meteredPaywallAccess) {
                return MeteredPaywallAccess.METERED
            }
            if ("no_access" == meteredPaywallAccess) {
                return MeteredPaywallAccess.NO_ACCESS
            }
            if ("free" == meteredPaywallAccess) {
                return MeteredPaywallAccess.FREE
            }
            Log.warn("Unknown metered paywall access type, defaulting to metered: $meteredPaywallAccess")
            return MeteredPaywallAccess.METERED
        }

    // The lowercase toString reproduces the JSON spellings, for example NO_ACCESS prints as
    // "no_access".
    enum class MeteredPaywallAccess {
        METERED,
        NO_ACCESS,
        FREE;

        override fun toString(): String {
            return name.lowercase()
        }
    }

    // Articles always report ARTICLE, whatever their content.
    override val itemType: NewsItem.NewsItemType
        get() = NewsItem.NewsItemType.ARTICLE

    // Matching ignores case because the string is upper-cased first. A null type returns NORMAL
    // silently, while an unknown type logs an error and then returns NORMAL.
    fun getArticleType(): NewsArticleType {
        type?.let {
            try {
                return NewsArticleType.valueOf(it.uppercase())
            } catch (e: Exception) {
                Log.error("Unsupported article type  $type")
            }
        }
        return NewsArticleType.NORMAL
    }

    // This is true only when contentExternalUrl is neither null nor empty.
    fun shouldBeLoadedFromExternalUrl(): Boolean {
        return !TextUtils.isEmpty(contentExternalUrl)
    }

    // An article is contentless only when both the decoded HTML and the external URL are null or
    // empty. Each check decodes the HTML bytes again.
    val isContentless: Boolean
        get() = (
            TextUtils.isEmpty(
                contentHTMLDocument,
            ) && TextUtils.isEmpty(contentExternalUrl)
            )

    // This creates the list on first use, so an article parsed without children can still gain
    // them.
    fun appendChild(article: NewsArticle) {
        if (children == null) {
            children = ArrayList()
        }

        children!!.add(article)
    }

    // This uses the same "#"-prefix parsing as statusLabelColor, and any failure gives
    // transparent.
    public fun backgroundColor(): Int {
        return try {
            Color.parseColor("#$backgroundColorString")
        } catch (e: Exception) {
            Color.TRANSPARENT
        }
    }

    // Returns 0 because the parceled content holds no file descriptors.
    override fun describeContents(): Int {
        return 0
    }

    // Nullable values are preceded by a presence flag: 0 for null, 1 for present.
    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Every write here has a matching read at the same position in Creator.createFromParcel.
        // Adding, removing or reordering one side shifts every later field.
        dest.writeString(id)
        dest.writeString(publisherId)
        dest.writeSerializable(date)
        dest.writeSerializable(updatedDate)
        dest.writeString(kicker)
        dest.writeString(sectionTitle)
        dest.writeString(sectionId)
        dest.writeString(listLayoutStyle)
        dest.writeString(layout)
        dest.writeString(contentExternalUrl)
        dest.writeString(headlineSummary)
        dest.writeString(title)
        // Parcel records the array length, using -1 for null, so createByteArray restores null as
        // null.
        dest.writeByteArray(_contentHtmlDocument)
        // Galleries are written as the presence flag, the outer count, then for each gallery its
        // photo count followed by its photos.
        photoGalleries?.let { galleries ->
            dest.writeInt(1)
            dest.writeInt(galleries.size)
            galleries.forEach { gallery ->
                dest.writeInt(gallery.size)
                gallery.forEach {
                    it.writeToParcel(dest, flags)
                }
            }
        } ?: dest.writeInt(0)
        assets?.let { assets ->
            dest.writeInt(1)
            dest.writeInt(assets.size)
            assets.forEach {
                it.writeToParcel(dest, flags)
            }
        } ?: dest.writeInt(0)
        dest.writeString(listGroupTitle)
        dest.writeString(type)
        dest.writeString(statusLabel)
        dest.writeString(statusLabelColorString)
        dest.writeString(byline)
        dest.writeString(meteredPaywallAccess)
        // Booleans travel as 1 for true and 0 for false.
        dest.writeInt(if (swipeDisabled) 1 else 0)
        dest.writeString(backgroundColorString)
        dest.writeString(contentHash)
        dest.writeString(parent)
        dest.writeString(listImageUrl)
        // The nullable Boolean needs two ints to keep three states. 0 means null, while 1 is
        // followed by 1 or 0 for the value.
        useRawListImageUrl?.let {
            dest.writeInt(1)
            dest.writeInt(if (it) 1 else 0)
        } ?: dest.writeInt(0)
        thumbnailCrop?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        dest.writeInt(imageWidth)
        dest.writeInt(imageHeight)
        // The crop is sent by constant name, and the reader resolves it with
        // NewsImageCrop.valueOf.
        imageCrop?.let {
            dest.writeInt(1)
            dest.writeString((it as Enum<*>).name)
        } ?: dest.writeInt(0)
        dest.writeString(_collectionIconAsset)
        dest.writeString(collectionTitle)
        dest.writeString(_collectionSubtitle)
        // Children reuse this method, so a whole article tree is written depth-first inside its
        // parent.
        children?.let { children ->
            dest.writeInt(1)
            dest.writeInt(children.size)
            children.forEach {
                it.writeToParcel(dest, flags)
            }
        } ?: dest.writeInt(0)
        impressionBeacons?.let { beacons ->
            dest.writeInt(1)
            dest.writeInt(beacons.size)
            // Each beacon URL is written with writeSerializable, after the count.
            beacons.forEach { dest.writeSerializable(it) }
        } ?: dest.writeInt(0)
        dest.writeSerializable(externalBrowserUrl)
        dest.writeInt(if (offlineEnabled) 1 else 0)
        newsFeedAccessConfig?.let {
            dest.writeInt(1)
            it.writeToParcel(dest, flags)
        } ?: dest.writeInt(0)
        dest.writeString(sourceFeedUrl)
        // The cached UUID travels as is. It is null if uuid() was never called, and the restored
        // copy then parses id again on first use.
        dest.writeSerializable(_uuid)
        rawValues?.let {
            dest.writeInt(1)
            dest.writeInt(it.size)
            // Each entry is a key followed by a writeValue. Values must be types Parcel.writeValue
            // supports, or the write throws at runtime.
            it.forEach { (k, v) ->
                dest.writeString(k)
                dest.writeValue(v)
            }
        } ?: dest.writeInt(0)
    }

    // Each readInt() == 0 check consumes the presence flag written by writeToParcel before any
    // payload is read.
    class Creator : Parcelable.Creator<NewsArticle> {
        override fun createFromParcel(parcel: Parcel): NewsArticle {
            // Kotlin evaluates named arguments in the order they appear at the call site, so the
            // order of this list is the order the parcel is read. A null id or publisherId makes
            // the !! throw.
            return NewsArticle(
                id = parcel.readString()!!,
                publisherId = parcel.readString()!!,
                date = parcel.readSerializable() as Date?,
                updatedDate = parcel.readSerializable() as Date?,
                kicker = parcel.readString(),
                sectionTitle = parcel.readString(),
                sectionId = parcel.readString(),
                listLayoutStyle = parcel.readString(),
                layout = parcel.readString(),
                contentExternalUrl = parcel.readString(),
                headlineSummary = parcel.readString(),
                title = parcel.readString(),
                _contentHtmlDocument = parcel.createByteArray(),
                photoGalleries = if (parcel.readInt() == 0) null else List(parcel.readInt()) { List(parcel.readInt()) { NewsPhoto.CREATOR.createFromParcel(parcel) } },
                assets = if (parcel.readInt() == 0) null else List(parcel.readInt()) { NewsAsset.CREATOR.createFromParcel(parcel) },
                listGroupTitle = parcel.readString(),
                type = parcel.readString(),
                statusLabel = parcel.readString(),
                statusLabelColorString = parcel.readString(),
                byline = parcel.readString(),
                meteredPaywallAccess = parcel.readString(),
                swipeDisabled = parcel.readInt() != 0,
                backgroundColorString = parcel.readString(),
                contentHash = parcel.readString(),
                parent = parcel.readString(),
                listImageUrl = parcel.readString(),
                useRawListImageUrl = if (parcel.readInt() == 0) null else (parcel.readInt() != 0),
                thumbnailCrop = if (parcel.readInt() == 0) null else NewsThumbnailCrop.CREATOR.createFromParcel(parcel),
                imageWidth = parcel.readInt(),
                imageHeight = parcel.readInt(),
                imageCrop = if (parcel.readInt() == 0) null else NewsImageCrop.valueOf(parcel.readString()!!),
                _collectionIconAsset = parcel.readString(),
                collectionTitle = parcel.readString(),
                _collectionSubtitle = parcel.readString(),
                children = if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) { NewsArticle.CREATOR.createFromParcel(parcel) },
                impressionBeacons = if (parcel.readInt() == 0) null else MutableList(parcel.readInt()) { parcel.readSerializable() as URL },
                externalBrowserUrl = parcel.readSerializable() as URL?,
                offlineEnabled = parcel.readInt() != 0,
                newsFeedAccessConfig = if (parcel.readInt() == 0) null else NewsFeedAccessConfig.CREATOR.createFromParcel(parcel),
                sourceFeedUrl = parcel.readString(),
                _uuid = parcel.readSerializable() as UUID?,
                rawValues = if (parcel.readInt() == 0) null else {
                    // The map is pre-sized with the written count. LinkedHashMap keeps entries in
                    // their written order.
                    val size = parcel.readInt()
                    val map = LinkedHashMap<String, Any?>(size)
                    repeat(size) {
                        // Values are read with NewsArticle's class loader so that types written by
                        // writeValue can be resolved.
                        map[parcel.readString()!!] = parcel.readValue(NewsArticle::class.java.classLoader)
                    }
                    map
                },
            )
        }

        /**
         * Returns an empty array of the requested size for the framework to fill.
         */
        override fun newArray(size: Int): Array<NewsArticle?> {
            return arrayOfNulls(size)
        }
    }

    // @JvmField exposes CREATOR as a static Java field, where Android looks for it.
    // createFromParcel also uses it for nested children.
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<NewsArticle> = Creator()
    }
}
