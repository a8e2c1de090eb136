/*
 * Wraps one inner download and registers itself as that download's only listener. Every callback
 * is passed to each stored listener with this wrapper, not the inner download, as the source.
 * Listeners are iterated over a copy of the list, so one can remove itself, or cancel, from inside
 * a callback without breaking the loop.
 */
package fi.selbenix.richiefetch.download;

import java.util.ArrayList;
import java.util.List;

/** One download whose callbacks reach every listener that started it. */
public class MultilistenerDownload implements IFileDownload, FileDownloadListener {
    private final IFileDownload mDownload;
    private final List<FileDownloadListener> mListeners = new ArrayList<>();
    private boolean mStarted;

    MultilistenerDownload(IFileDownload download) {
        mDownload = download;
    }

    /** Adds the listener; the download itself starts only on the first call. */
    @Override
    public void start(FileDownloadListener listener) {
        mListeners.add(listener);
        // A listener added after the inner download has finished is only stored; the inner
        // download is never restarted.
        if (!mStarted) {
            mStarted = true;
            mDownload.start(this);
        }
    }

    /** Returns how many listeners are left. */
    int removeListener(FileDownloadListener listener) {
        // Removes one occurrence; the count returned lets a caller cancel when it reaches zero.
        mListeners.remove(listener);
        return mListeners.size();
    }

    @Override
    public void cancel() {
        // Listeners are cleared first, so no callback caused by the inner cancel reaches them.
        mListeners.clear();
        mDownload.cancel();
    }

    public void notifySucceeded(String path, int statusCode) {
        for (FileDownloadListener listener : new ArrayList<>(mListeners)) {
            listener.onSucceedDownloadToPath(this, path, statusCode);
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
        notifySucceeded(path, statusCode);
    }

    @Override
    public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
        for (FileDownloadListener listener : new ArrayList<>(mListeners)) {
            listener.onFailedDownload(this, statusCode, exception);
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected) {
        for (FileDownloadListener listener : new ArrayList<>(mListeners)) {
            listener.onDownloadProgress(this, totalBytesReceived, totalBytesExpected);
        }
    }

    @Override
    public void onStart(IFileDownload download) {
        for (FileDownloadListener listener : new ArrayList<>(mListeners)) {
            listener.onStart(this);
        }
    }
}
