package fi.selbenix.editions

/**
 * Lists the editions that are downloaded on the device.
 */
public interface DownloadedEditionsProvider {
    /**
     * Never null; an empty list means nothing is downloaded.
     */
    public fun downloadedEditions(): List<DownloadedEdition>
}
