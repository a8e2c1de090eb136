package fi.selbenix.common.urldownload

/**
 * Told when a download's request has finished, whether it succeeded or failed.
 */
interface CronetRequestCompletionListener {
    /**
     * Called for failed requests as well as successful ones.
     */
    fun onDownloadCompleted(download: URLDownload)
}
