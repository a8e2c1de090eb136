package fi.selbenix.editions.internal.entitlements

/**
 * Holds the download information provider the issue downloader uses.
 */
object EditionsDownloadInfoProviderHolder {
    /**
     * Null until it is set, and the downloader has no provider before then.
     */
    var downloadInfoProvider: EditionsDownloadInfoProvider? = null
}
