/*
 * start stores the listener and runs the first attempt. Each attempt makes a new URLDownload into
 * the destination, queues it on the app's networking, and turns its events into
 * FileDownloadListener calls on this object. A failed attempt either reschedules startAttempt on
 * the retry queue or reports failure. The cancelled flag is checked before each attempt and before
 * each retry.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.io.File;
import java.net.URL;

/**
 * Downloads a URL into a file, resuming a partial file where the server allows. A failed attempt
 * is tried again after a growing delay, up to three attempts; a 4xx answer is final.
 */
public class RetryingFileDownload implements IFileDownload {
    private static final int MAX_ATTEMPTS = 3;
    private static final long RETRY_DELAY_MS = 2000;

    private final IAppdataNetworking mNetworking;
    private final URL mUrl;
    private final File mDestination;
    private final boolean mPrioritized;
    private final RunnableQueue mRetryQueue;
    private FileDownloadListener mListener;
    private URLDownload mDownload;
    private int mAttempts;
    private boolean mCancelled;

    RetryingFileDownload(IAppdataNetworking networking, URL url, File destination, boolean prioritized, RunnableQueue retryQueue) {
        mNetworking = networking;
        mUrl = url;
        mDestination = destination;
        mPrioritized = prioritized;
        mRetryQueue = retryQueue;
    }

    @Override
    public void start(FileDownloadListener listener) {
        // A download cancelled before start never queues anything and never calls the listener.
        if (mCancelled) return;
        mListener = listener;
        startAttempt();
    }

    public void startAttempt() {
        if (mCancelled) return;
        // Counted before the request is made, so the completion check sees 1 after the first
        // attempt.
        mAttempts++;
        final File parent = mDestination.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        // mDownload is replaced on each attempt so that cancel reaches the one in flight.
        mDownload = mNetworking.downloadToFile(mUrl, mDestination);
        mDownload.setListener(new URLDownload.Listener() {
            @Override
            public void onStart(URLDownload download) {
                mListener.onStart(RetryingFileDownload.this);
            }

            @Override
            public void onDownloadProgress(URLDownload download) {
                mListener.onDownloadProgress(RetryingFileDownload.this, download.getReceivedTotalLength(),
                    download.getExpectedTotalContentLength());
            }

            @Override
            public void onCompletion(URLDownload download, boolean isSuccessful, Exception exception) {
                final int statusCode = download.getHttpStatusCode();
                // Only 200 and 206 count as success; any other code, even with isSuccessful set,
                // goes to the retry check.
                if (isSuccessful && (statusCode == 200 || statusCode == 206)) {
                    mListener.onSucceedDownloadToPath(RetryingFileDownload.this, mDestination.getPath(), statusCode);
                } else if (mAttempts < MAX_ATTEMPTS && statusCode / 100 != 4 && !mCancelled) {
                    // The delay grows with the attempts: a failing attempt 1 waits 2000 ms and a
                    // failing attempt 2 waits 4000 ms. A failing attempt 3 goes to the else branch
                    // and is reported.
                    mRetryQueue.postDelayed(RETRY_DELAY_MS * mAttempts, RetryingFileDownload.this::startAttempt);
                } else {
                    mListener.onFailedDownload(RetryingFileDownload.this, statusCode, exception);
                }
            }
        });
        // The listener is set before queueing so events from the start of the request reach it.
        mNetworking.queueDownload(mDownload, mPrioritized);
    }

    @Override
    public void cancel() {
        mCancelled = true;
        if (mDownload != null) {
            mDownload.cancel();
        }
    }
}
