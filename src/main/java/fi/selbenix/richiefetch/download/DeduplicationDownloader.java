/*
 * getFileDownload only builds the asker; starting it calls join. join finds or creates the
 * SharedDownload for the hash in mDownloads and adds a listener that relays events under the
 * asker's name. Each SharedDownload pairs one MultilistenerDownload with a count of askers still
 * owed a copy. A copy task or a cancel before success lowers that count, and the copy task that
 * brings it to zero deletes the shared file. The entry leaves the map on success, on failure, or
 * when its last listener cancels.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Fetches a file with a given content hash only once at a time, into the shared directory under
 * its hash, however many downloads ask for it. Each asker gets its own copy at its own path; the
 * shared file is deleted once every asker has its copy. Called on the callback queue.
 */
public class DeduplicationDownloader implements IManifestFileDownloadFactory {
    private static final class SharedDownload {
        final MultilistenerDownload download;
        final AtomicInteger askers = new AtomicInteger();

        SharedDownload(MultilistenerDownload download) {
            this.download = download;
        }
    }

    private final IManifestFileDownloadFactory mDownloadFactory;
    private final String mSharedDirPath;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private final Map<String, SharedDownload> mDownloads = new HashMap<>();

    public DeduplicationDownloader(IManifestFileDownloadFactory downloadFactory, String sharedDirPath,
                                   Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mDownloadFactory = downloadFactory;
        mSharedDirPath = sharedDirPath;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long size, String destinationPath, boolean prioritized) {
        final DeduplicatedFileDownload download = new DeduplicatedFileDownload(destinationPath);
        // Nothing is shared or fetched until the returned download is started.
        download.setStartFunction(listener -> join(download, url, hashId, size, prioritized, listener));
        return download;
    }

    private void join(DeduplicatedFileDownload asker, String url, String hashId, long size, boolean prioritized,
                      FileDownloadListener listener) {
        SharedDownload shared = mDownloads.get(hashId);
        if (shared == null) {
            // The shared copy is named by the hash alone, so the inner download writes there
            // rather than to any asker's destination.
            final String sharedPath = new File(mSharedDirPath, hashId).getAbsolutePath();
            shared = new SharedDownload(new MultilistenerDownload(
                mDownloadFactory.getFileDownload(url, hashId, size, sharedPath, prioritized)));
            mDownloads.put(hashId, shared);
        }
        // A final alias of shared, which the listener and cancel lambdas can capture.
        final SharedDownload joined = shared;
        joined.askers.incrementAndGet();
        final AtomicBoolean succeeded = new AtomicBoolean();
        final FileDownloadListener askerListener = new FileDownloadListener() {
            @Override
            public void onStart(IFileDownload download) {
                listener.onStart(asker);
            }

            @Override
            public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected) {
                listener.onDownloadProgress(asker, totalBytesReceived, totalBytesExpected);
            }

            @Override
            public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
                // The two-argument remove drops the entry only while it is still this one, so a
                // newer shared download for the same hash is left in place. Dropping it means a
                // later asker starts a fresh fetch instead of joining a finished one.
                mDownloads.remove(hashId, joined);
                succeeded.set(true);
                mFileSystemExecutor.execute(() -> {
                    final boolean copied = Helpers.copyFile(new File(path), new File(asker.destinationPath()));
                    // The count drops only after this asker's copy is done. With two askers, the
                    // first copy leaves 1, and the second brings it to 0 and deletes the shared
                    // file after both copies exist.
                    if (joined.askers.decrementAndGet() == 0) {
                        new File(path).delete();
                    }
                    mCallbackQueue.post(() -> {
                        if (asker.isCancelled()) return;
                        if (copied) {
                            listener.onSucceedDownloadToPath(asker, asker.destinationPath(), statusCode);
                        } else {
                            // A failed copy is reported with status -1 and no exception.
                            listener.onFailedDownload(asker, -1, null);
                        }
                    });
                });
            }

            @Override
            public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
                mDownloads.remove(hashId, joined);
                listener.onFailedDownload(asker, statusCode, exception);
            }
        };
        asker.setCancelFunction(cancelled -> {
            // After success the copy task does the decrement, so skipping it here keeps each asker
            // counted off once.
            if (!succeeded.get()) {
                joined.askers.decrementAndGet();
            }
            // When no listener remains, the inner fetch is stopped and the entry dropped, so the
            // next asker for the hash starts anew.
            if (joined.download.removeListener(askerListener) == 0) {
                joined.download.cancel();
                mDownloads.remove(hashId, joined);
            }
        });
        joined.download.start(askerListener);
    }
}
