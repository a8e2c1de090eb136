package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.List;

/**
 * Fetches a manifest through the provider, then downloads its files through the factory.
 * mCompletion tells the owner the download has ended and is called on success, failure, cancel and
 * a missing manifest.
 */
public class Download implements FilesDownload.FilesDownloadListener {
    private final ManifestProvider mManifestProvider;
    private final IFilesDownloadFactory mFilesDownloadFactory;
    private final CompletionInterface mCompletion;
    private FilesDownload mFilesDownload;
    private DownloadDelegate mDownloadDelegate;

    public Download(ManifestProvider manifestProvider, IFilesDownloadFactory filesDownloadFactory, CompletionInterface completion) {
        mManifestProvider = manifestProvider;
        mFilesDownloadFactory = filesDownloadFactory;
        mCompletion = completion;
    }

    /**
     * Only positive sizes are summed, so zero or negative sizes do not reduce the total. For
     * example, sizes 100, -1 and 50 give 150. The total is reported as 0 of 150 before any file
     * starts.
     */
    private void notifyExpectedTotalDownloadSizeOfFiles(List<ManifestFile> files) {
        if (mDownloadDelegate != null) {
            long totalDownloadExpectedSize = 0;
            for (ManifestFile file : files) {
                if (file.getSize() > 0) {
                    totalDownloadExpectedSize += file.getSize();
                }
            }
            mDownloadDelegate.onDownloadProgress(this, 0, totalDownloadExpectedSize);
        }
    }

    public void cancel() {
        // Completion runs first and may run again if a files callback arrives later. Completions
        // must tolerate repeated calls.
        mCompletion.onComplete();
        mManifestProvider.cancel();
        // mFilesDownload is still null while the manifest is being fetched.
        if (mFilesDownload != null) {
            mFilesDownload.cancel();
        }
    }

    @Override
    public void onDownloadProgress(FilesDownload filesDownload, long current, long total) {
        if (mDownloadDelegate != null) mDownloadDelegate.onDownloadProgress(this, current, total);
    }

    @Override
    public void onFileCompleteDownload(FilesDownload filesDownload, ManifestFile file, String destinationFilePath) {
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onFileDownloadedToRelativePath(this, destinationFilePath);
        }
    }

    @Override
    public void onFilesDownloadFailed(FilesDownload filesDownload, Exception exception) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadFail(this, exception);
        }
    }

    @Override
    public void onFilesDownloadSuccess(FilesDownload filesDownload) {
        mCompletion.onComplete();
        if (mDownloadDelegate != null) {
            mDownloadDelegate.onDownloadSuccess(this);
        }
    }

    /**
     * Starts downloading the {@code Manifest} delegated by {@code mManifestProvider}
     *
     * @param downloadDelegate The listener that will be notified whenever a relevant download callback
     *                         happens.
     */
    public void start(DownloadDelegate downloadDelegate) {
        mDownloadDelegate = downloadDelegate;
        mManifestProvider.start((manifest, success) -> {
            // A null manifest is the only failure checked here and is reported with a null
            // exception. A non-null manifest proceeds regardless of the success flag.
            if (manifest == null) {
                mCompletion.onComplete();
                if (mDownloadDelegate != null) {
                    mDownloadDelegate.onDownloadFail(this, null);
                }
                return;
            }
            notifyExpectedTotalDownloadSizeOfFiles(manifest.getFiles());
            // This Download receives the per-file callbacks and forwards them to the delegate.
            mFilesDownload = mFilesDownloadFactory.startedDownloadForManifest(manifest, Download.this);
        });
    }

    public interface DownloadDelegate {
        void onDownloadFail(Download download, Exception exception);

        void onDownloadSuccess(Download download);

        /**
         * Called when a file of the {@code Manifest} has been downloaded.
         *
         * @param download The download the file belongs to.
         * @param path     The path of the downloaded file.
         */
        void onFileDownloadedToRelativePath(Download download, String path);

        /**
         * Reports the download progress of the {@code Manifest}.
         *
         * @param download             The download that containing this progress callback.
         * @param currentDownloadBytes The current downloaded bytes.
         * @param totalBytesOfDownload The total number of bytes of the {@code Manifest}.
         */
        void onDownloadProgress(Download download, long currentDownloadBytes, long totalBytesOfDownload);
    }

    public interface CompletionInterface {
        void onComplete();
    }
}
