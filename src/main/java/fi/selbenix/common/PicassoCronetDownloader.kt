/*
 * Serves Picasso image downloads through HttpURLConnection instances opened by a Cronet engine.
 * The context-based create must run off the main thread. It builds the engine with a disk cache in
 * the named directory, sized by calculateDiskCacheSize, and with pinning left on. For each
 * request, load decides from network state and Picasso's policy flags whether the connection may
 * use caches. It fails on status 300 or above and hands back the body stream with its length.
 */
package fi.selbenix.common

import android.content.Context
import android.net.Uri
import com.squareup.picasso.Downloader
import com.squareup.picasso.NetworkPolicy
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.net.HttpURLConnection
import java.net.URL
import org.chromium.net.CronetEngine

class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider
) : Downloader {
    companion object {
        fun create(context: Context, networkStateProvider: NetworkStateProvider, cacheDirName: String = "picasso-cache-2"): PicassoCronetDownloader {
            Assertions.assertNotMainThread()
            val cacheDir = cacheDir(context, cacheDirName)
            return create(
                networkStateProvider = networkStateProvider,
                cronetEngine = CronetFactory.create(
                    context = context,
                    cacheConfig = CronetFactory.CacheConfig(
                        cacheDir = cacheDir,
                        cacheSize = calculateDiskCacheSize(cacheDir)
                    ),
                    doNotDoPinning = false
                )
            )
        }

        fun create(networkStateProvider: NetworkStateProvider, cronetEngine: CronetEngine): PicassoCronetDownloader {
            return PicassoCronetDownloader(
                cronetEngine = cronetEngine,
                networkStateProvider = networkStateProvider
            )
        }

        /**
         * Removes the old cache directory only if it exists.
         */
        fun deleteLegacyPicassoCache(context: Context) {
            val legacyCacheDir = legacyCacheDir(context)
            if (legacyCacheDir.exists()) {
                Helpers.deleteDirectory(legacyCacheDir)
            }
        }
    }

    /**
     * Caches are allowed when offline, when the policy is 0 (no flags), when it is offline-only,
     * or when either disk-cache reading or writing is disabled by the policy.
     */
    private fun useCaches(networkPolicy: Int): Boolean {
        return !networkStateProvider.isInternetConnectionAvailable() ||
            networkPolicy == 0 ||
            NetworkPolicy.isOfflineOnly(networkPolicy) ||
            !NetworkPolicy.shouldReadFromDiskCache(networkPolicy) ||
            !NetworkPolicy.shouldWriteToDiskCache(networkPolicy)
    }

    override fun load(uri: Uri?, networkPolicy: Int): Downloader.Response? {
        val connection = cronetEngine.openConnection(URL(uri?.toString())) as HttpURLConnection
        connection.useCaches = useCaches(networkPolicy)
        connection.connect()
        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage
        // Any status from 300 up, e.g. 304 or 404, closes the connection and throws with the code
        // and message.
        if (responseCode >= 300) {
            connection.disconnect()
            throw Downloader.ResponseException("$responseCode $responseMessage", networkPolicy, responseCode)
        }
        // A missing or non-numeric header gives null here, which is passed to Picasso as length 0.
        val contentLength = tryCatch {
            connection.getHeaderField("content-length")?.toLong()
        }
        // false marks the response as not loaded from cache.
        return Downloader.Response(connection.inputStream, false, contentLength ?: 0L)
    }

    override fun shutdown() {
        // Failures while shutting down are logged and swallowed.
        tryCatch { cronetEngine.shutdown() }
    }
}
