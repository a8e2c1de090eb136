/*
 * Rewrites image URLs by replacing query parameters for size, pixel ratio, scaling mode and an
 * optional focal centre. scaledImageUrl first applies centring through centeredImageUrl, then uses
 * the centred URL with width, height and mode as the key into an LRU cache. On a miss it parses
 * the URL, rebuilds its query through the private URL extensions and caches the result. A
 * malformed URL is logged and returned unchanged, without caching.
 */
package fi.selbenix.common.ui

import androidx.collection.LruCache
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.QueryKeyValuePair
import fi.selbenix.common.extensions.queryParams
import fi.selbenix.common.networking.NetworkUtils
import java.net.MalformedURLException
import java.net.URL

/**
 * Provides book cover URLs of different sizes
 */
object ScaledImageUrlProvider {

    /**
     * Holds up to 1024 rewritten URLs; the least recently used entry is evicted first.
     */
    private val urlCache = LruCache<CoverUrlCacheKey, String>(1024)

    fun centeredImageUrl(imageUrl: String, centerX: Float? = null, centerY: Float? = null): String {
        return when {
            // Centring applies only when both coordinates are given; with either one null the URL
            // is returned as is.
            centerX != null && centerY != null -> {
                val url: URL
                try {
                    url = URL(imageUrl)
                } catch (e: MalformedURLException) {
                    Log.error(e)
                    return imageUrl
                }

                val resultUrlString =  url.urlStringByReplacingQuery(
                        NetworkUtils.queryStringFromQueryParams(
                                url.centeredQueryParamsByModifyingOriginalParams(centerX, centerY)))
                return resultUrlString
            }
            else -> {
                imageUrl
            }
        }
    }

    fun scaledImageUrl(imageUrl: String, targetSize: IntSize, dpr: Int, mode: ScaledImageMode = ScaledImageMode.STRETCH, centerX: Float? = null, centerY: Float? = null): String {
        return scaledImageUrl(imageUrl = imageUrl, width = targetSize.width, height = targetSize.height, mode = mode, dpr = dpr, centerX = centerX, centerY = centerY )
    }

    fun scaledImageUrl(imageUrl: String, width: Int, height: Int, mode: ScaledImageMode = ScaledImageMode.STRETCH, dpr: Int, centerX: Float? = null, centerY: Float? = null): String {
        // The key uses the centred URL, so the same image with different centres gets separate
        // cache entries.
        val key = CoverUrlCacheKey(centeredImageUrl(imageUrl, centerX, centerY), width, height, mode)
        val url = urlCache.get(key)
        if (url != null) {
            return url
        }

        val url2: URL
        try {
            url2 = URL(key.imageUrl)
        } catch (e: MalformedURLException) {
            Log.error(e)
            return key.imageUrl
        }
        val resultUrlString = url2.urlStringByReplacingQuery(
                NetworkUtils.queryStringFromQueryParams(
                        url2.queryParamsByModifyingOriginalParams(key.width, key.height, dpr, key.mode)))
        urlCache.put(key, resultUrlString)

        return resultUrlString
    }

    data class CoverUrlCacheKey(
        val imageUrl: String,
        val width: Int,
        val height: Int,
        val mode: ScaledImageMode
    )

    enum class ScaledImageMode  {
        CROP,
        FIT,
        STRETCH;

        /**
         * The lowercase text is sent as the value of the mode query parameter.
         */
        internal val modeString: String
            get() = when (this) {
                CROP -> "crop"
                FIT -> "fit"
                STRETCH -> "stretch"
            }
    }

    private fun URL.queryParamsByModifyingOriginalParams(width: Int, height: Int, dpr: Int, mode: ScaledImageMode): List<QueryKeyValuePair> {
        val modifyingParams = listOf(QueryKeyValuePair("width", "$width"), QueryKeyValuePair("height", "$height"), QueryKeyValuePair("dpr", "$dpr"), QueryKeyValuePair("mode", "${mode.modeString}"))
        // Existing width, height and mode entries are dropped so the new values replace them.
        // Other parameters keep their order, and the four new pairs are appended, e.g.
        // a=1&width=10 with 200x300, dpr 2, STRETCH gives a=1, width=200, height=300, dpr=2,
        // mode=stretch.
        val allParams = this.queryParams().filter { (key, _) -> key != "width" && key != "height" && key != "mode" }.toMutableList()
        allParams.addAll(modifyingParams)

        return allParams
    }

    private fun URL.centeredQueryParamsByModifyingOriginalParams(centerX: Float, centerY: Float): List<QueryKeyValuePair> {
        val modifyingParams = listOf(QueryKeyValuePair("center-x", "$centerX"), QueryKeyValuePair("center-y", "$centerY"))
        // Same replace-and-append scheme as for size, limited to center-x and center-y.
        val allParams = this.queryParams().filter { (key, _) -> key != "center-x" && key != "center-y" }.toMutableList()
        allParams.addAll(modifyingParams)

        return allParams
    }

    private fun URL.urlStringByReplacingQuery(queryString: String): String {
        val originalUrlString = this.toString()

        val currentQuery = this.query
        val currentQueryExists = currentQuery != null && currentQuery.isNotBlank();

        val resultUrlString = when {
           // With no query, or a blank one, the new query is appended after a "?". Otherwise the
           // old query text is replaced, case-sensitively, within the full URL string.
           !currentQueryExists -> "$originalUrlString?$queryString"
           else -> originalUrlString.replace(currentQuery, queryString, false)
        }

        return resultUrlString
    }
}
