package fi.selbenix.richiefetch.download;

/** Makes the download of one manifest file, identified by its content hash, to a path. */
public interface IManifestFileDownloadFactory {
    /**
     * hashId and size are those of a ManifestFile, whose size is -1 when unknown.
     */
    IFileDownload getFileDownload(String url, String hashId, long size, String destinationPath, boolean prioritized);
}
