/*
 * Downloads a news feed through a URL download queue, optionally merges and transforms the
 * response, then parses it, saves it to a cache and hands it to a listener. On construction the
 * object registers itself as the download's listener and starts loading the cache. Download
 * requests wait on a one-shot subject that completes when the cache load callback has run.
 * Completion work runs on the file-system executor, and failures fall back to reporting the cached
 * feed.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.ignoreDisposable
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.schedulers.Schedulers
import fi.selbenix.rxjava.subjects.SingleSubject
import java.util.concurrent.Executor

class NewsFeedDownloader @JvmOverloads constructor(
    private val feedUrl: String,
    private val downloadQueue: IUrlDownloadQueue,
    private val feedDownload: URLDownload,
    private val feedCache: NewsFeedCache,
    private val listener: Listener,
    private val mergeCaller: Single<MergeCaller>?,
    private val listenerExecutor: Executor,
    private val feedTransFormer: FeedTransformer?,
    private val feedId: String?,
    private val cacheCallbackExecutor: Executor = ExecutorPool.getCpuExecutor(),
    private val fsExecutor: Executor = ExecutorPool.getFsExecutor(),
    private val authTokenProvider: () -> String?
) : URLDownload.Listener() {

    /**
     * Signals once that the cache load callback has finished; because a SingleSubject keeps its
     * value, download calls made after that point run at once.
     */
    private val feedCacheLoaded = SingleSubject.create<Unit>()

    init {
        feedDownload.setListener(this)
        // Posts the cached feed only when both a stored ETag and a cached feed exist, then
        // releases any waiting downloads.
        feedCache.load(cacheCallbackExecutor) {
            if (feedCache.cachedResponseEtag != null && feedCache.cachedFeed != null) {
                notifyListener(feedCache.cachedFeed)
            }

            feedCacheLoaded.onSuccess(Unit)
        }
    }

    /**
     * Sets the Authorization header to null when the provider returns no token, since the same
     * feedDownload object is reused on every call.
     */
    private fun performDownload(prioritized: Boolean) {
        val bearerToken = authTokenProvider()
        if (bearerToken != null) {
            feedDownload.setBearerToken(bearerToken)
        } else {
            feedDownload.setRequestHeader("Authorization", null)
        }

        // A prioritized request uses the queue method that cancels earlier instances of this
        // download.
        if (prioritized) {
            downloadQueue.prioritizeDownloadWithCancellationOfPreviousInstances(feedDownload)
        } else {
            downloadQueue.queueDownload(feedDownload)
        }
    }

    /**
     * Each call adds its own subscription, so two calls made before the cache has loaded queue two
     * downloads once it loads.
     */
    fun download(prioritized: Boolean) {
        // Wait until the cached feed has been loaded before starting the download
        feedCacheLoaded.subscribe { _, _ -> performDownload(prioritized) }
            .ignoreDisposable()
    }

    /**
     * Only a successful download with status 200 or 206 is treated as a new body; any other
     * outcome posts the cached feed, which may be null.
     */
    override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
        fsExecutor.execute {
            if (success && (download.httpStatusCode == 200 || download.httpStatusCode == 206)) {
                try {
                    val body = download.getResponseAsUTF8String()

                    // With a merge caller, the body goes through tryMerge once the
                    // Single<MergeCaller> emits; otherwise the raw body is used unchanged.
                    val single = if (mergeCaller != null) {
                        mergeCaller.flatMap { mergeCaller -> mergeCaller.tryMerge(body) }
                            ?: Single.just(body).also { Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is") }
                    } else {
                        Single.just(body).also { Log.debug("No mergeCaller found in NewsFeedDownloader, using feed as-is") }
                    }

                    // Switches back to fsExecutor because tryMerge may emit on another thread. A
                    // merge error is logged and the listener gets the previous cached feed.
                    single.observeOn(Schedulers.from(fsExecutor))
                        .subscribeBy(
                            onError = { error ->
                                Log.error("Unexpected error from MergeCaller: " + error)
                                notifyListener(feedCache.cachedFeed)
                            },
                            onSuccess = { mergedNewsFeed ->
                                val transformedFeedString =
                                    feedTransFormer?.transform(mergedNewsFeed, feedId)
                                        ?: mergedNewsFeed

                                val feed: NewsFeed
                                try {
                                    // Parses the transformed text, but the cache also keeps the
                                    // merged text and the download's ETag alongside it.
                                    feed = NewsFeedParser.parseNewsFeed(transformedFeedString)
                                    feed.url = feedUrl
                                    feedCache.save(
                                        feed = feed,
                                        responseString = mergedNewsFeed,
                                        transformedString = transformedFeedString,
                                        cachedResponseEtag = download.etag
                                    )
                                    notifyListener(feed) // only here when success
                                } catch (ex: Exception) {
                                    // A parse or save failure reports the previously cached feed
                                    // instead.
                                    Log.error(ex)
                                    notifyListener(feedCache.cachedFeed)
                                }
                            }
                        )
                } catch (ex: Exception) {
                    // Catches failures that happen before the merge starts, such as reading the
                    // body or building the Single.
                    Log.error(ex)
                    notifyListener(feedCache.cachedFeed)
                }
            } else {
                notifyListener(feedCache.cachedFeed)
            }
        }
    }

    /**
     * Listener calls always run on listenerExecutor, and the feed passed is null when nothing is
     * cached.
     */
    private fun notifyListener(feed: NewsFeed?) {
        listenerExecutor.execute {
            listener.onNewsFeedDownloaded(feed)
        }
    }

    interface Listener {
        fun onNewsFeedDownloaded(feed: NewsFeed?)
    }
}
