package fi.selbenix.editions

/**
 * Follows one edition download from start to its end (downloaded, failed or refused for lack of
 * entitlements).
 */
public interface DownloadProgressListener {
    public fun editionWillStartDownload(edition: Edition)

    public fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        isBeingPrepared: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long,
    )

    public fun editionDidDownload(edition: Edition)

    /**
     * throwable is nullable, so a failure may come without a cause.
     */
    public fun editionDidFailDownload(edition: Edition, throwable: Exception?)

    /**
     * Unlike the other callbacks, this one may receive a null edition.
     */
    public fun editionDidFailWithNoEntitlements(edition: Edition?)
}
