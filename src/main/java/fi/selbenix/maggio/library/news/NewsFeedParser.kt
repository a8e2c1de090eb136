/*
 * Turns a news feed JSON string into a NewsFeed by parsing it twice. A plain Gson pass reads
 * articles as raw maps, strips heavy fields and indexes them by id, while the configured gson
 * builds the typed feed. The raw maps are then attached to each typed NewsArticle and its children
 * level by level, and the feed is stamped with a hex MD5 of the whole input.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.DebugUtils
import fi.selbenix.common.Log
import fi.selbenix.common.RAssert
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.appconfig.ColorGroupDeserializer
import fi.selbenix.maggio.library.news.model.NewsAsset
import fi.selbenix.maggio.library.news.model.NewsPhoto
import java.security.MessageDigest
import java.util.Date

object NewsFeedParser {
    /**
     * The typed pass builds items, dates, photos, HTML content bytes, asset lists and color groups
     * through these adapters rather than through Gson's reflective defaults.
     */
    private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Array<NewsItem>::class.java, NewsItemTypeArrayDeserializer())
            .registerTypeAdapter(NewsItem::class.java, NewsItemTypeDeserializer())
            .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
            .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
            .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
            .registerTypeAdapter(TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type, NewsAssetListDeserializer())
            .registerTypeAdapter(ColorGroup::class.java, ColorGroupDeserializer())
            .create()

    fun emptyFeed(): NewsFeed =
        NewsFeed("", toHex(md5("")), arrayOf())

    @Throws(Exception::class)
    fun parseNewsFeed(json: String?) : NewsFeed {
        if (json == null) {
            throw Exception("Null JSON")
        }

        // The raw pass keeps each article's JSON fields as key/value pairs, with heavy fields
        // already removed.
        val rawValues = parseRawArticleList(json)
        val rawValuesProcessed= mutableMapOf<String, Map<String, Any?>>()

        // Only top-level articles are indexed here, and their children are indexed per parent in
        // prepareArticles. If two articles share an id, toMap keeps the later one.
        getRawValuesFromArticles(rawValuesProcessed, rawValues)

        val newsFeed: NewsFeed = gson.fromJson(json, NewsFeed::class.java)

        // Items that are not NewsArticle get no raw values or preparation.
        val articles: List<NewsArticle> = newsFeed.items?.filterIsInstance<NewsArticle>() ?: listOf()

        // A feed with an asset but no items is accepted. With neither, the call fails: it throws
        // AssertionError when hard assertions are on, and otherwise logs and throws Exception.
        if (newsFeed.items == null && newsFeed.asset == null) {
            if (RAssert.hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
            throw Exception("Feed does not have articles or asset")
        }

        prepareArticles(articles, rawValuesProcessed)

        // The hash covers the exact input string, so any change in the JSON, even whitespace,
        // gives a different hash.
        newsFeed.contentHash = toHex(md5(json))

        return newsFeed
    }

    /**
     * Articles without a string id are skipped, so their typed counterpart ends up with null
     * rawValues.
     */
    private fun getRawValuesFromArticles(rawValues: MutableMap<String, Map<String, Any?>>, articles: List<Map<String, Any?>>) {
        if (articles.isEmpty()) {
            return
        }
        rawValues.putAll(
                articles.mapNotNull { article -> (article["id"] as? String)?.let { it to article } }.toMap()
        )
    }

    private fun md5(string: String): ByteArray {
        val digester = MessageDigest.getInstance("MD5")
        return digester.digest(string.toByteArray(Charsets.UTF_8))
    }

    private fun parseRawArticleList(json: String): List<MutableMap<String, Any?>> {
        val gson = Gson()
        val mapType = object : TypeToken<ArticlesDocument>() {}.type
        val document: ArticlesDocument = gson.fromJson(json, mapType)
        val articles = document.articles ?: emptyList()
        removeHeavyFieldsFromArticles(articles)
        return articles
    }

    /**
     * Walks the typed and raw trees in parallel: for each article, the raw children of its raw map
     * are indexed by id and passed down together with article.children. Articles opened in an
     * external browser drop their HTML document and content URL.
     */
    private fun prepareArticles(articles: List<NewsArticle>?, rawValues: Map<String, Map<String, Any?>>) {
        if (articles == null) {
            return
        }
        for (article in articles) {
            article.rawValues = rawValues[article.id]
            if (article.externalBrowserUrl != null) {
                article.clearContentHTMLDocument()
                article.contentExternalUrl = null
            }
            val children = rawValues[article.id]?.get("children") as? List<Map<String, Any?>> ?: emptyList()
            val rawChildren = mutableMapOf<String, Map<String, Any?>>()

            getRawValuesFromArticles(rawChildren, children)
            prepareArticles(article.children, rawChildren)
        }
    }

    /**
     * Removes these fields at every depth through children. Only rawValues lacks them; the typed
     * pass reads the untouched json.
     */
    private fun removeHeavyFieldsFromArticles(articles: List<MutableMap<String, Any?>>?) {
        if (articles == null) {
            return
        }
        for (article in articles) {
            article.remove("content_html_document")
            article.remove("photos")
            article.remove("assets")
            removeHeavyFieldsFromArticles(article["children"] as? List<MutableMap<String, Any?>>)
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, with negative bytes formatted as unsigned: -1
     * gives ff and 10 gives 0a, so a 16-byte MD5 digest yields 32 characters.
     */
    private fun toHex(bytes: ByteArray) = StringBuilder().apply {
        append("")
        for (i in bytes.indices) {
            if (i > 0) {
                append("")
            }
            this.append(String.format("%02x", bytes[i]))
        }
        append("")
    }.toString()

    /**
     * Builds a new Gson on each call with the date, photo, HTML content and asset list adapters,
     * but without the NewsItem, item array and ColorGroup adapters.
     */
    fun singleArticleGson(): Gson {
        return GsonBuilder()
                .registerTypeAdapter(Date::class.java, DateTypeDeserializer())
                .registerTypeAdapter(NewsPhoto::class.java, NewsPhotoParser())
                .registerTypeAdapter(ByteArray::class.java, NewsArticleContentHtmlDeserializer())
                .registerTypeAdapter(TypeToken.getParameterized(List::class.java, NewsAsset::class.java).type, NewsAssetListDeserializer())
                .create()
    }
}
