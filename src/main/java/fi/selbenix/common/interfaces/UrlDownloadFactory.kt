package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.net.URL

/**
 * Creates unqueued downloads; callers configure them and hand them to an [IUrlDownloadQueue].
 */
interface UrlDownloadFactory {
    fun downloadToFile(url: URL, destinationFile: File): URLDownload

    fun downloadToMemory(url: URL): URLDownload
}
