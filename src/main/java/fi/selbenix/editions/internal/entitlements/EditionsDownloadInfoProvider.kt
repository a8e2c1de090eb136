package fi.selbenix.editions.internal.entitlements

import fi.selbenix.rxjava.Single

/**
 * Fetches the download information (archive and metadata URLs, keys) of an issue the user may
 * download; the Single fails with a [DownloadInfoException] when access is refused.
 */
interface EditionsDownloadInfoProvider {
    /**
     * The Single yields one DownloadInfo or an error; it never completes empty.
     */
    fun downloadInfo(guid: String, isFreeIssue: Boolean): Single<DownloadInfo>
}
