/*
 * Sends impression beacons by handing each URL to a pluggable callback, once per URL in list
 * order. The companion builds a poster whose callback queues a URLDownload for each beacon URL,
 * and that download's completion listener discards the outcome.
 */
package fi.selbenix.common.networking

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

typealias CallBeacon = (URL) -> Unit

class ImpressionBeaconPoster(private val callBeacon: CallBeacon) {
    companion object {
        /**
         * @param queue Queue to be used to schedule beacon downloads
         * @return an ImpressionBeaconPoster with beacon urls called using URLDownloads
         */
        fun makeURLDownloading(queue: IUrlDownloadQueue): ImpressionBeaconPoster {
            return ImpressionBeaconPoster { url ->
                queue.queueDownload(URLDownload(url, null).apply {
                    listener = object : URLDownload.Listener() {
                        override fun onCompletion(download: URLDownload, completed: Boolean, e: Exception?) {
                        }
                    }
                })
            }
        }
    }

    /**
     * An empty list makes no calls, and duplicate URLs are each invoked again.
     */
    fun postToBeacons(urls: List<URL>) {
        urls.forEach {
            callBeacon.invoke(it)
        }
    }
}
