/*
 * getFileDownload looks up the paths registered for the hash at once. It hands them to a
 * DiskCheckingManifestDownload, together with the destination, the inner factory's download to
 * that same destination, and the file-system executor and callback queue.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.util.concurrent.Executor;

/**
 * Before downloading a file, looks for a file with the same content hash that a registered
 * manifest already has on disk and copies that instead.
 */
public class DiskCheckingFileDownloadFactory implements IManifestFileDownloadFactory {
    private final IManifestFileDownloadFactory mDownloadFactory;
    private final ManifestRegistry mRegistry;
    private final Executor mFileSystemExecutor;
    private final RunnableQueue mCallbackQueue;

    public DiskCheckingFileDownloadFactory(IManifestFileDownloadFactory downloadFactory, ManifestRegistry registry,
                                           Executor fileSystemExecutor, RunnableQueue callbackQueue) {
        mDownloadFactory = downloadFactory;
        mRegistry = registry;
        mFileSystemExecutor = fileSystemExecutor;
        mCallbackQueue = callbackQueue;
    }

    @Override
    public IFileDownload getFileDownload(String url, String hashId, long size, String destinationPath, boolean prioritized) {
        // The registry is read when the download is made, so manifests registered between making
        // and starting it are not among the paths.
        return new DiskCheckingManifestDownload(mRegistry.pathsForHash(hashId), destinationPath,
            mDownloadFactory.getFileDownload(url, hashId, size, destinationPath, prioritized),
            mFileSystemExecutor, mCallbackQueue);
    }
}
