/*
 * Events of one download: start, bytes received against bytes expected, then success with the
 * file's path or failure with status and exception.
 */
package fi.selbenix.richiefetch.download;

public interface FileDownloadListener {
    void onStart(IFileDownload download);

    void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected);

    void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode);

    void onFailedDownload(IFileDownload download, int statusCode, Exception exception);
}
