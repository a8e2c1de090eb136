package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

/**
 * A queue that runs [URLDownload]s, at most a set number at a time.
 */
interface IUrlDownloadQueue {
    /**
     * The factory that makes downloads suited to this queue.
     */
    val urlDownloadFactory: UrlDownloadFactory

    /**
     * Downloads should come from this queue's own urlDownloadFactory.
     */
    fun queueDownload(download: URLDownload)

    /**
     * A prioritized download starts before the downloads already waiting.
     */
    fun queueDownload(download: URLDownload, prioritized: Boolean)

    /**
     * Cancels the waiting downloads of the same URL and queues this one first.
     */
    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)

    fun cancelAllDownloads()

    fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int)
}
