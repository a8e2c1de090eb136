/*
 * Turns a URL string into a RetryingFileDownload aimed at the destination file, sharing one
 * networking object and retry queue across all downloads it makes.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;

/** Downloads over the app's networking, retrying failed attempts on the given queue. */
public class FileDownloadFactory implements IFileDownloadFactory {
    private final IAppdataNetworking mNetworking;
    private final RunnableQueue mRetryQueue;

    public FileDownloadFactory(IAppdataNetworking networking, RunnableQueue retryQueue) {
        mNetworking = networking;
        mRetryQueue = retryQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String destinationPath, boolean prioritized) {
        final URL parsedUrl = URLDownload.getUrlFromString(url);
        // An unparseable URL gives null after logging, so callers must check before starting.
        if (parsedUrl == null) {
            Log.error("Invalid URL: " + url);
            return null;
        }
        // Each call makes a new download with its own attempt count; nothing is requested until it
        // is started.
        return new RetryingFileDownload(mNetworking, parsedUrl, new File(destinationPath), prioritized, mRetryQueue);
    }
}
