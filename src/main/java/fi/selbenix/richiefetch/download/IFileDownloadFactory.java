package fi.selbenix.richiefetch.download;

/** Makes the download of a URL to a path; null when the URL is not valid. */
public interface IFileDownloadFactory {
    /**
     * Callers must check for null before starting the returned download.
     */
    IFileDownload getFileDownload(String url, String destinationPath, boolean prioritized);
}
