/*
 * Creates and caches NewsFeedProvider instances, one per feed URL, wiring each to its download
 * item, on-disk cache, executors and optional merge step. Lookups by client configuration, by tab
 * id or by URL all end in getNewsFeedProvider(url, Single<MergeCaller>?), which returns the cached
 * provider or builds one through newsFeedProviderFactory. Temporal providers are built the same
 * way but never cached, so preloadCurrentFeeds does not reach them. purgeOldFeedFolders deletes
 * cache folders of feeds that are no longer active.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.ApplicationLifecycle
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.files.SafeFileNamer
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.networking.ImpressionBeaconPoster
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Single
import java.io.File
import java.util.concurrent.Executor

class NewsFeedProviderFactory(private val downloadQueue: IUrlDownloadQueue,
                              val mraidFileProvider: (() -> File?),
                              private val assetsBaseDir: String,
                              val feedTransformer: FeedTransformer?,
                              private val feedUrlProvider: (tabId: String) -> String?,
                              private val mergeConfigProvider: (tabId: String) -> NewsFeedMergeConfiguration?,
                              private val newsFeedConfigProvider: (feedUrl: String) -> NewsFeedClientConfiguration?,
                              private val mergeCallerFactory: MergeCallerFactory,
                              private val localTabGroupIds: List<String>?,
                              val impressionBeaconPoster: ImpressionBeaconPoster,
                              private val appLifecycle: ApplicationLifecycle,
                              private val jwtProvider: JwtProvider?) {

    /**
     * Keyed by the url string as passed in, not by the resolved download URL.
     */
    private val newsFeedProviders = HashMap<String, NewsFeedProvider>()
    private val backgroundExecutor: Executor = ExecutorPool.getCpuExecutor()
    private val fsExecutor: Executor = ExecutorPool.getFsExecutor()
    private val mainThreadExecutor: UiThreadExecutor = UiThreadExecutor

    @Throws(IllegalStateException::class)
    private fun newsFeedProviderFactory(url: String, id: String?, mergeConfig: Single<MergeCaller>?): NewsFeedProvider {
        val realUrl = URLDownload.getUrlFromString(url) ?: throw IllegalStateException("Invalid URL.")

        // Each feed gets its own folder under assetsBaseDir named from the url.
        // purgeOldFeedFolders derives folder names the same way, so both must use the same namer.
        val feedCacheDir = File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(url)!!)
        val newsFeedDownloadItem = downloadQueue.urlDownloadFactory.downloadToMemory(realUrl)
        val newsFeedCache = NewsFeedCache(url, File(feedCacheDir, "feed_cache").absolutePath, fsExecutor, feedTransformer, id ?: url)
        // Configuration is looked up by the download item's URL string, which may differ in form
        // from url. With no matching configuration, both flags default to false.
        val skipBackgroundRefresh = newsFeedConfigProvider.invoke(newsFeedDownloadItem.url.toString())?.skipBackgroundRefresh ?: false
        val sendAuthorizationHeader = newsFeedConfigProvider.invoke(newsFeedDownloadItem.url.toString())?.sendAuthorizationHeader ?: false
        return NewsFeedProvider(newsFeedDownloadItem.url.toString(), skipBackgroundRefresh, { appLifecycle.appInBackground }) {
            NewsFeedDownloader(url, downloadQueue, newsFeedDownloadItem, newsFeedCache, it, mergeConfig, mainThreadExecutor, feedTransformer, id ?: url, backgroundExecutor, fsExecutor, {
                // Evaluated on each request, so a refreshed token is picked up. With the flag off
                // or no jwtProvider, no token is sent.
                if (sendAuthorizationHeader) jwtProvider?.jwt else null
            })
        }
    }

    fun getNewsFeedProvider(feedConfig: NewsFeedClientConfiguration): NewsFeedProvider {
        val mergeCaller = feedConfig.mergeConfig?.let { mergeCallerFactory.make(it) }
        return this.getNewsFeedProvider(feedConfig.url, mergeCaller)
    }

    fun getNewsFeedProviderFromTabId(tabId: String): NewsFeedProvider? {
        val url = this.feedUrlProvider.invoke(tabId) ?: return null
        return this.getNewsFeedProvider(url, mergeConfigProvider.invoke(tabId))
    }

    // Not cached in newsFeedProviders
    fun getTemporalFeedProvider(url: String, id: String?): NewsFeedProvider {
        return newsFeedProviderFactory(url, id, null)
    }

    fun preloadCurrentFeeds() {
        // Only cached providers are preloaded.
        for ((_, value) in newsFeedProviders) {
            value.preload()
        }
    }

    /**
     * Runs on the CPU executor and returns at once. Every entry directly under assetsBaseDir is
     * deleted unless it equals an active feed's folder or its name starts with a local tab group
     * id. If the directory cannot be listed, nothing is deleted.
     */
    fun purgeOldFeedFolders(currentActiveFeedUrls: Array<String>) {
        backgroundExecutor.execute {
            val currentActiveFeedDirs = currentActiveFeedUrls.map { File(assetsBaseDir, SafeFileNamer.uniqueFileSystemSafePathComponentFromUrl(it)!!) }

            val baseDir = File(assetsBaseDir)
            baseDir.listFiles()?.forEach { file ->
                val isLocalTab = localTabGroupIds?.any { file.name.startsWith(it) } ?: false
                if (file !in currentActiveFeedDirs && !isLocalTab) {
                    Helpers.deleteDirectory(file)
                }
            }
        }
    }

    fun getNewsFeedProvider(url: String, mergeConfig: Single<MergeCaller>?): NewsFeedProvider {
        // A cached provider is returned as is, so a later call for the same url with a different
        // mergeConfig still gets the first call's merge setup.
        if (newsFeedProviders[url] != null) {
            return newsFeedProviders[url]!!
        }

        val newsFeedProvider = newsFeedProviderFactory(url, null, mergeConfig)
        this.newsFeedProviders[url] = newsFeedProvider
        return newsFeedProvider
    }

    /**
     * A null merge configuration yields no merge caller.
     */
    fun getNewsFeedProvider(url: String, mergeConfig: NewsFeedMergeConfiguration?): NewsFeedProvider =
            this.getNewsFeedProvider(url, mergeConfig?.let { this.mergeCallerFactory.make(it) })
}
