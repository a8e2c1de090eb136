/*
 * Fetches news articles and their assets over HTTP through a Cronet engine, parses article JSON
 * after an optional transform, and returns either article objects or NewsNetworkingResult values.
 * Article lookups first check a short-lived in-memory cache keyed by publisher id and content
 * hash. Successful downloads that have a hash are stored in that cache. articleFeedArticle keeps
 * one pending Single per article URL so that overlapping callers share it, and each Single removes
 * its own entry when it finishes. Two separate locks guard the article cache and the Single map,
 * and neither lock is held during network I/O in the fetch methods.
 */
package fi.selbenix.maggio.library.news

import android.net.Uri
import android.os.SystemClock
import android.webkit.MimeTypeMap
import fi.selbenix.common.Log
import fi.selbenix.common.rx.Singles
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.chromium.net.CronetEngine

class NewsNetworking(
    private val cronetEngine: CronetEngine,
    private val feedTransformer: FeedTransformer?,
    private val remoteArticlesDownloadBaseURL: URL,
) {
    /**
     * Only read or written while articleCacheLock is held, in cache and findCached.
     */
    private val articleCache = ArticleCache()
    private val articleCacheLock = ReentrantLock()
    /**
     * Maps each article URL to its pending Single. An entry is removed when that Single emits
     * success or error, so later calls start a new fetch.
     */
    private val singleCache = mutableMapOf<String, Single<NewsArticleFeedArticle>>()
    private val singleCacheLock = ReentrantLock()
    private val mimeTypeMap = MimeTypeMap.getSingleton()

    fun articleFeedArticle(sectionFeedArticle: NewsArticle): Single<NewsArticleFeedArticle> {
        return this.articleFeedArticle(sectionFeedArticle.publisherId, sectionFeedArticle.contentHash)
    }

    /**
     * The lock covers both the lookup and the insert, so two callers asking for the same publisher
     * and hash at the same time get the same Single instead of two.
     */
    fun articleFeedArticle(publisherId: String, contentHash: String?): Single<NewsArticleFeedArticle> {
        return singleCacheLock.withLock {
            val url = this.urlForArticle(publisherId, contentHash)
            var single = singleCache[url]
            if (single == null) {
                // Runs the blocking fetchArticle on the computation scheduler and turns a null
                // article into an error.
                single = Singles.fromClosure { fulfill, reject ->
                    val article = fetchArticle(publisherId, contentHash)
                    if (article != null) {
                        fulfill(article)
                    } else {
                        reject(Exception("Article $publisherId/$contentHash not found at $url"))
                    }
                }
                .doOnEvent { _, _ -> singleCacheLock.withLock { singleCache.remove(url) } }
                .subscribeOn(Schedulers.computation())
                .observeOn(UiScheduler.scheduler)
                singleCache[url] = single
            }
            single
        }
    }

    fun fetchArticle(article: NewsArticle): NewsArticleFeedArticle? {
        return fetchArticle(article.publisherId, article.contentHash)
    }

    /**
     * Returns null both for a status of 300 or above and for any exception, which is logged. Only
     * results with a non-null hash are cached, because the cache key needs the hash.
     */
    fun fetchArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle? {
        var cachedArticle = findCached(publisherId, contentHash)
        if (cachedArticle != null) {
            return cachedArticle
        }
        try {
            val urlConnection = connectionFromArticle(publisherId, contentHash)
            if (urlConnection.responseCode >= 300) {
                urlConnection.disconnect()
                return null
            }
            val stream = urlConnection.inputStream
            cachedArticle = downloadArticle(stream)
            if (contentHash != null) {
                cache(cachedArticle, contentHash)
            }
            return cachedArticle
        } catch (e: Exception) {
            Log.error(e)
        }
        return null
    }

    /**
     * Asset entries are searched before the flattened photo galleries, and the first localName
     * match wins. No match gives ContentError, and a bad URL or other exception gives
     * DownloadError.
     */
    fun fetchArticleAsset(article: NewsArticleFeedArticle, path: String): NewsNetworkingResult {
        try {
            article.assets?.find { it.localName == path }?.let {
                val assetURL = URL(it.url)
                return fetchAsset(assetURL, NewsArticleHttpServerKt.mimeType(path, mimeTypeMap))
            }
            article.photoGalleries?.flatten()?.find { it.localName == path }?.let {
                val photoURL = URL(it.url)
                return fetchAsset(photoURL, NewsArticleHttpServerKt.mimeType(path, mimeTypeMap))
            }
            return NewsNetworkingResult.ContentError
        } catch (e: Exception) {
            Log.error(e)
            return NewsNetworkingResult.DownloadError(e)
        }
    }

    fun fetchArticleAsset(publisherId: String, contentHash: String?, path: String): NewsNetworkingResult {
        return fetchArticleContent(publisherId, contentHash) { article: NewsArticleFeedArticle ->
            fetchArticleAsset(article, path)
        }
    }

    fun fetchArticleHtml(publisherId: String, contentHash: String?): NewsNetworkingResult {
        return fetchArticleContent(publisherId, contentHash) { article ->
            article.contentHTMLDocument?.let {
                val mimeType = "text/html"
                NewsNetworkingResult.Ok(it.byteInputStream(), mimeType)
            } ?: NewsNetworkingResult.ContentError
        }
    }

    fun fetchPhoto(url: String): NewsNetworkingResult {
        try {
            val photoURL = URL(url)
            // The MIME type comes from the URL's path only, so a query string does not affect it.
            // A URL with no path falls back to an empty string.
            return fetchAsset(photoURL, NewsArticleHttpServerKt.mimeType(Uri.parse(url).path ?: "", mimeTypeMap))
        } catch (e : Exception) {
            Log.error(e)
            return NewsNetworkingResult.DownloadError(e)
        }
    }

    private fun connectionFromArticle(publisherId: String, contentHash: String?): HttpURLConnection {
        return connectionFromURL(URL(urlForArticle(publisherId, contentHash)))
    }

    private fun connectionFromURL(url: URL): HttpURLConnection {
        val urlConnection = cronetEngine.openConnection(url) as HttpURLConnection
        // Allows the connection to answer from a cached HTTP response when one is available.
        urlConnection.useCaches = true
        urlConnection.connect()
        return urlConnection
    }

    private fun cache(article: NewsArticleFeedArticle, contentHash: String) {
        articleCacheLock.withLock {
            val cacheKey = ArticleCache.CacheKey(article.publisherId, contentHash)
            val cacheEntry = ArticleCache.CachedArticle(SystemClock.uptimeMillis(), article)
            articleCache.store(cacheKey, cacheEntry)
            // Trimmed after every store, so the cache is kept within the limit of 100 passed to
            // limitSize.
            articleCache.limitSize(100)
        }
    }

    /**
     * Without a hash there is no cache key, so every such lookup misses.
     */
    private fun findCached(publisherId: String, contentHash: String?): NewsArticleFeedArticle? {
        if (contentHash == null) {
            return null
        }
        articleCacheLock.withLock {
            // Expired entries are purged before the lookup, using uptime milliseconds. For
            // example, an entry stored at 5,000 ms is 15,000 ms old at 20,000 ms, past the 10,000
            // ms limit, so it is dropped and the lookup misses.
            articleCache.removeArticlesOlderThan(10 * 1000, SystemClock.uptimeMillis())
            return articleCache.article(ArticleCache.CacheKey(publisherId, contentHash))?.article
        }
    }

    /**
     * The whole body is read into memory and returned as a new byte stream, so the caller never
     * reads from the live connection.
     */
    private fun fetchAsset(assetURL: URL, mimeType: String): NewsNetworkingResult {
        try {
            val urlConnection = connectionFromURL(assetURL)
            val responseCode = urlConnection.responseCode
            if (responseCode >= 300) {
                urlConnection.disconnect()
                return NewsNetworkingResult.HttpError(responseCode)
            }
            val outputStream = ByteArrayOutputStream()
            val stream = urlConnection.inputStream
            NewsNetworkingKt.download(stream, outputStream)
            return NewsNetworkingResult.Ok(outputStream.toByteArray().inputStream(), mimeType)
        } catch (e: Exception) {
            Log.error(e)
            return NewsNetworkingResult.DownloadError(e)
        }
    }

    /**
     * Same cache-then-download path as fetchArticle, but it reports the actual status as HttpError
     * instead of returning null. On the network path, exceptions thrown by function are also
     * caught and become DownloadError.
     */
    private fun fetchArticleContent(publisherId: String, contentHash: String?, function: (NewsArticleFeedArticle) -> NewsNetworkingResult): NewsNetworkingResult {
        val cached = findCached(publisherId, contentHash)
        if (cached != null) {
            return function(cached)
        }
        return try {
            val urlConnection = connectionFromArticle(publisherId, contentHash)
            val responseCode = urlConnection.responseCode
            if (responseCode >= 300) {
                urlConnection.disconnect()
                NewsNetworkingResult.HttpError(responseCode)
            } else {
                val content = urlConnection.inputStream
                val article = downloadArticle(content)
                if (contentHash != null) {
                    cache(article, contentHash)
                }
                function(article)
            }
        } catch (e: Exception) {
            Log.error(e)
            NewsNetworkingResult.DownloadError(e)
        }
    }

    private fun downloadArticle(stream: InputStream): NewsArticleFeedArticle {
        val outputStream = ByteArrayOutputStream()
        NewsNetworkingKt.download(stream, outputStream)
        // The whole response is buffered and decoded as UTF-8 before any parsing.
        val originalDocument = outputStream.toString(StandardCharsets.UTF_8.name())

        // We take the original document, then pass it on to the transformer if one is available.
        // The transformer can decide if we transform or not. If we end up with a transformed
        // document we use that for the Gson step, if not we continue with the original document.
        // If a transformer is not available, we use the original document.
        val transformedDocument = feedTransformer?.transformArticle(originalDocument) ?: originalDocument

        val article = NewsFeedParser.singleArticleGson().fromJson(
            transformedDocument,
            NewsArticleFeedArticle::class.java
        )

        // Also parse over the whole article payload and keep the raw field values on the article.
        article.rawValues = NewsNetworkingKt.parseArticleFields(transformedDocument)

        return article
    }

    /**
     * Example: base "<base>", publisher "p1" and hash "abc" give "<base>/p1?content_hash=abc". The
     * publisher id is appended without encoding, while the hash is query-encoded.
     */
    private fun urlForArticle(publisherId: String, contentHash: String?): String {
        val builder = Uri.parse(remoteArticlesDownloadBaseURL.toString()).buildUpon()
        builder.appendEncodedPath(publisherId)
        contentHash?.let {
            builder.appendQueryParameter("content_hash", it)
        }
        return builder.build().toString()
    }
}
