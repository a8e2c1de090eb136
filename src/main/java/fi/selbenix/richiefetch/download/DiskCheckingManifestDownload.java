/*
 * Tries to satisfy a file download by copying an existing file from a list of candidate paths, and
 * falls back to a real download otherwise. start searches on the file-system executor. The first
 * successful copy reports success through the callback queue. If no copy works, or the list is
 * empty, the fallback is started on the callback queue with the same listener.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.interfaces.RunnableQueue;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executor;

public class DiskCheckingManifestDownload implements IFileDownload {
    private final List<String> mPotentialPaths;
    private final String mDestinationPath;
    private final IFileDownload mFallbackDownload;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;
    private boolean mIsCancelled = false;

    public DiskCheckingManifestDownload(List<String> potentialPaths,
                                        String destinationPath,
                                        IFileDownload fallbackDownload,
                                        Executor fileSystemExecutor,
                                        RunnableQueue callbackQueue) {
        mPotentialPaths = potentialPaths;
        mDestinationPath = destinationPath;
        mFallbackDownload = fallbackDownload;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    private boolean findAndCopyFile() {
        for (String path : mPotentialPaths) {
            // Cancellation is checked before each candidate, so a cancel stops the search before
            // the next copy.
            if (mIsCancelled) {
                return false;
            }
            File file = new File(path);
            // Missing paths and directories are skipped, and a failed copy moves on to the next
            // candidate.
            if (file.exists() && !file.isDirectory()) {
                if (Helpers.copyFile(new File(path), new File(mDestinationPath))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void cancel() {
        mIsCancelled = true;
        // The fallback is cancelled even if it was never started.
        mFallbackDownload.cancel();
    }

    @Override
    public void start(FileDownloadListener listener) {
        mFileSystemExecutor.execute(() -> {
            if (findAndCopyFile()) {
                mCallbackQueue.post(() -> listener.onSucceedDownloadToPath(this, mDestinationPath, 0));
            } else {
                // The fallback starts from the callback queue rather than the file-system thread.
                mCallbackQueue.post(() -> mFallbackDownload.start(listener));
            }
        });
    }
}
