/*
 * Caches one news feed on disk: the raw response and its ETag go into a JSON map at cacheFilePath,
 * and a transformed copy of the response goes into a sibling file named with "-transformed"
 * appended. load reads the map on fsExecutor, reapplies the optional transformer, parses the feed,
 * rewrites the transformed file, then runs completion on the caller's executor. save sets the same
 * in-memory fields and writes both files on the calling thread.
 */
package fi.selbenix.maggio.library.news

import com.google.gson.Gson
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import java.io.File
import java.util.concurrent.Executor

class NewsFeedCache(
        private val feedUrl: String,
        private val cacheFilePath: String,
        private val fsExecutor: Executor,
        private val feedTransformer: FeedTransformer?,
        private val feedId: String?
) {
    var cachedFeed: NewsFeed? = null
    var cachedResponseEtag: String? = null

    private val RESPONSE_KEY = "response_key"
    private val ETAG_KEY = "etag_key"
    private val transformedFilePath: String
        get() = "$cacheFilePath-transformed"

    fun load(callbackExecutor: Executor, completion: () -> Unit) {
        fsExecutor.execute {
            val cacheAsString = Helpers.loadStringFromDisk(File(cacheFilePath))
            if (cacheAsString != null) {
                try {
                    val cacheMap = Gson().fromJson(cacheAsString, HashMap::class.java)
                    // The ETag is set before parsing, so it is kept even if a later step throws.
                    cachedResponseEtag = cacheMap[ETAG_KEY] as String?
                    var responseString = cacheMap[RESPONSE_KEY] as String?
                    if (responseString != null) {
                        // A missing transformer or a null result leaves the raw response
                        // unchanged.
                        responseString = feedTransformer?.transform(responseString, identifier = feedId) ?: responseString
                    }
                    cachedFeed = NewsFeedParser.parseNewsFeed(responseString)

                    val transformedFeedFile = File(transformedFilePath)
                    if (responseString != null) {
                        val saved = Helpers.saveStringToDisk(transformedFeedFile, responseString)
                        if (!saved) {
                            Log.debug("Error saving feed transformed file")
                        }
                    }

                    // This path is set even when no response was stored and nothing was written.
                    cachedFeed?.contentFilePath = transformedFeedFile.absolutePath
                    cachedFeed?.url = feedUrl
                }
                catch (e: Exception) {
                    Log.warn(e.toString())
                }
            }

            // Reached whether or not a cache file existed, so callers are always signalled.
            callbackExecutor.execute {
                completion()
            }
        }
    }

    /**
     * The raw response is stored, not the transformed one, so load can transform it again.
     */
    fun save(feed: NewsFeed, responseString: String, transformedString: String, cachedResponseEtag: String?) {
        feed.url = feedUrl
        cachedFeed = feed
        this.cachedResponseEtag = cachedResponseEtag

        val transformedFeedFile = File(transformedFilePath)
        feed.contentFilePath = transformedFeedFile.absolutePath

        val cacheAsString = Gson().toJson(mapOf(RESPONSE_KEY to responseString, ETAG_KEY to cachedResponseEtag), HashMap::class.java)
        val cacheFile = File(cacheFilePath)
        // The transformed file sits in the same directory, so this also prepares its path.
        cacheFile.parentFile?.mkdirs()
        val saved = Helpers.saveStringToDisk(cacheFile, cacheAsString)
        if (!saved) {
            Log.debug("Error saving feed cache file")
        }

        val transformedSaved = Helpers.saveStringToDisk(transformedFeedFile, transformedString)
        if (!transformedSaved) {
            Log.debug("Error saving feed transformed file")
        }
    }
}
