/*
 * Fetches one file to a fixed destination and reuses a complete copy when one is already on disk.
 * start() runs a preflight on the filesystem executor that checks the destination and the download
 * path against the expected size, where -1 means unknown and skips size checks. The inner download
 * is created from the factory, on the callback queue, only when neither file can be used. Its
 * finished file is size-checked and renamed to the destination. Every listener callback is posted
 * to the callback queue and passes this wrapper, not the inner download, as the download.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.concurrent.Executor;

public class ManifestFileDownload implements IFileDownload, FileDownloadListener {

    /**
     * Interface that will generate an instance of iFileDownload.
     */
    public interface DownloadFactory {
        IFileDownload getDownload();
    }

    private final String mDestinationPath;
    private final String mDownloadPath;
    private final long mDownloadSize;
    private final DownloadFactory mDownloadFactory;
    private final Executor mFilesystemExecutor;
    /**
     * Created lazily in startActualDownload, and stays null when the preflight finds a usable
     * file, which cancel() allows for.
     */
    private IFileDownload mFileDownload;
    private boolean mCancelled = false;
    private final RunnableQueue mCallbackQueue;
    private FileDownloadListener mListener;

    public ManifestFileDownload(String destinationPath, String downloadPath, long downloadSize,
                                DownloadFactory downloadFactory, Executor filesystemExecutor,
                                RunnableQueue callbackQueue) {
        mDestinationPath = destinationPath;
        mDownloadPath = downloadPath;
        mDownloadSize = downloadSize;
        mDownloadFactory = downloadFactory;
        mFilesystemExecutor = filesystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
        fileDownloaded(path);
    }

    @Override
    public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
        failed(statusCode, exception);
    }

    @Override
    public void cancel() {
        mCancelled = true;
        if(mFileDownload == null) return;
        mFileDownload.cancel();
    }

    @Override
    public void start(FileDownloadListener listener) {
        if(mCancelled) return;
        mListener = listener;
        preflightCheck();
    }

    private void failed(int statusCode, Exception e) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onFailedDownload(this, statusCode, e));
        }
    }

    private void notifyReceivedBytes(long totalBytesReceived, long totalBytesExpected) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(this, totalBytesReceived, totalBytesExpected));
        }
    }

    private void successfulFileDownload(String path) {
        if (mListener != null) {
            // Always reports status -1, because the inner download's status code is not passed on
            // here.
            mCallbackQueue.post(() -> mListener.onSucceedDownloadToPath(this, path, -1));
        }
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long totalBytesReceived, long totalBytesExpected) {
        onDownloadProgress(totalBytesReceived, totalBytesExpected);
    }

    @Override
    public void onStart(IFileDownload download) {
        onStart();
    }

    private void onDownloadProgress(long totalBytesReceived, long totalBytesExpected) {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onDownloadProgress(this, totalBytesReceived, totalBytesExpected));
        }
    }

    private void onStart() {
        if (mListener != null) {
            mCallbackQueue.post(() -> mListener.onStart(this));
        }
    }

    private void fileDownloaded(String path) {
        mFilesystemExecutor.execute(() -> {
            File file = new File(path);
            // With an expected size of 2048, a file of length 2048 goes on to the move, and so
            // does any file when the expected size is -1; a length of 2000 fails with status -1.
            if (file.length() == mDownloadSize || mDownloadSize == -1) {
                File destinationFile = new File(mDestinationPath);
                if (!destinationFile.getParentFile().exists()) {
                    boolean result = destinationFile.getParentFile().mkdirs();
                    if (!result) {
                        failed(-1, null);
                        return;
                    }
                }
                boolean result = file.renameTo(new File(mDestinationPath));
                if (!result) {
                    failed(-1, null);
                    return;
                }
                // Reports the destination path, not the path the inner download wrote to.
                successfulFileDownload(mDestinationPath);
            } else failed(-1, null);
        });
    }

    private void preflightCheck() {
        mFilesystemExecutor.execute(() -> {
            File destinationFile = new File(mDestinationPath);
            if (destinationFile.exists()) {
                // A destination file with the wrong known size is deleted and fetched again.
                if (mDownloadSize != -1 && destinationFile.length() != mDownloadSize) {
                    destinationFile.delete();
                    startActualDownload();
                } else {
                    // A reused file of known size gets one full progress report before success, so
                    // aggregate progress counts its bytes; a file of unknown size gets none.
                    if (mDownloadSize > 0) {
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                    }
                    successfulFileDownload(mDestinationPath);
                }
            } else {
                File downloadFile = new File(mDownloadPath);
                // A leftover file at the download path is moved without being fetched again when
                // its size matches or is unknown; otherwise it is deleted and fetched, and a
                // failed delete fails the download.
                if (downloadFile.exists()) {
                    if (mDownloadSize == -1) {
                        fileDownloaded(mDownloadPath);
                    } else if (downloadFile.length() == mDownloadSize) {
                        notifyReceivedBytes(mDownloadSize, mDownloadSize);
                        fileDownloaded(mDownloadPath);
                    } else {
                        if (downloadFile.delete()) {
                            startActualDownload();
                        } else {
                            failed(-1, null);
                        }
                    }
                } else {
                    startActualDownload();
                }
            }
        });
    }

    private void startActualDownload() {
        mCallbackQueue.post(() -> {
            // Checked on the queue, so a cancel() that arrives after the preflight but before this
            // runs stops the inner download from being created.
            if (mCancelled) return;
            mFileDownload = mDownloadFactory.getDownload();
            mFileDownload.start(this);
        });
    }
}
