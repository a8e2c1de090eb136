/*
 * Builds a file-download pipeline under a base directory and starts manifest downloads through it.
 * Each constructor sets up a ManifestRegistry stored in Registry.store and derives two folders. It
 * then chains the factories: network download, partial-file ManifestFileDownload,
 * DiskCheckingFileDownloadFactory, DeduplicationDownloader, and finally a temp-file
 * ManifestFileDownload. The public overloads either register a given manifest or fetch one from a
 * URL, then run it through a Download backed by a DownloadSession. Each running download holds a
 * token, and once the last token is released a delayed job empties the temp and partial folders.
 */
package fi.selbenix.richiefetch;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.async.RunnableHandlerQueue;
import fi.selbenix.common.files.AtomicFileDataStore;
import fi.selbenix.common.files.RelativePathFactory;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.download.DeduplicationDownloader;
import fi.selbenix.richiefetch.download.DiskCheckingFileDownloadFactory;
import fi.selbenix.richiefetch.download.Download;
import fi.selbenix.richiefetch.download.DownloadSession;
import fi.selbenix.richiefetch.download.FileDownloadFactory;
import fi.selbenix.richiefetch.download.IFileDownload;
import fi.selbenix.richiefetch.download.IFileDownloadFactory;
import fi.selbenix.richiefetch.download.IManifestFileDownloadFactory;
import fi.selbenix.richiefetch.download.ManifestDelegateProvider;
import fi.selbenix.richiefetch.download.ManifestDownload;
import fi.selbenix.richiefetch.download.ManifestFileDownload;
import fi.selbenix.richiefetch.download.ManifestProvider;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class Fetch {
    private final IAppdataNetworking mAppdataNetworking;
    private final Executor mFileSystemExecutor;
    /**
     * Shared callback queue for every ManifestFileDownload, ManifestDownload and deduplication
     * layer this class creates.
     */
    private final RunnableQueue mCallbackQueue;
    /**
     * Only used when this class builds its own FileDownloadFactory.
     */
    private final RunnableQueue mBackgroundQueue;
    /**
     * Runs the delayed cleanup scheduled in onCompleteDownload.
     */
    private final RunnableQueue mCleanUpQueue;

    private final File mBaseDir;
    private final File mTempDir;
    /**
     * Set by initFolders; holds partial files named by cache key and is emptied by the delayed
     * cleanup.
     */
    private File mPartialDownloadDir;
    /**
     * Set by initFolders and handed to DeduplicationDownloader as an absolute path.
     */
    private File mDownloadedFilesDir;
    private ManifestRegistry mRegistry;

    /**
     * Outermost layer of the factory chain, shared by every DownloadSession; it receives each
     * manifest file's hash id and returns a download backed by a temp file.
     */
    private IManifestFileDownloadFactory mDeduplicationDownloader;
    /**
     * Tokens of downloads started and not yet completed; an empty list is the condition for the
     * cleanup to run.
     */
    private final List<UUID> mDownloadTokens = new ArrayList<>();

    /**
     * Null unless injected through the second constructor.
     */
    private IFileDownloadFactory mFileDownloadFactory;

    public Fetch(File baseDir, File tempDir, IAppdataNetworking appdataNetworking) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        // initRegistry only needs mBaseDir, so it can run before the other fields are set.
        initRegistry();
        mAppdataNetworking = appdataNetworking;
        mFileSystemExecutor = Executors.newSingleThreadExecutor();
        mCallbackQueue = new RunnableHandlerQueue().newQueue();
        mBackgroundQueue = new RunnableHandlerQueue().newQueue();
        mCleanUpQueue = new RunnableHandlerQueue().newQueue();
        // initFolders has to run before initDownloaders, which reads mDownloadedFilesDir.
        initFolders();
        initDownloaders();
    }

    /**
     * Deletes the entries inside folder but keeps the folder itself; a missing path or a plain
     * file is ignored, and an entry that fails to delete is logged while the loop carries on.
     */
    private static void deleteFolderContent(File folder) {
        if (!folder.isDirectory()) {
            return;
        }
        File[] files = folder.listFiles();
        for (File dFile : files) {
            boolean deleted;
            if (dFile.isDirectory()) {
                deleted = Helpers.deleteDirectory(dFile);
            } else {
                deleted = dFile.delete();
            }
            if (!deleted) {
                Log.error("error deleting : " + dFile.getAbsolutePath());
            }
        }
    }

    /**
     * Returns the injected factory when there is one; otherwise it builds a new
     * FileDownloadFactory on each call without storing it, so initDownloaders and the URL overload
     * of startDownloadingManifest each get their own instance.
     */
    private IFileDownloadFactory getFileDownloadFactory() {
        if (mFileDownloadFactory != null) {
            return mFileDownloadFactory;
        }
        return new FileDownloadFactory(mAppdataNetworking, mBackgroundQueue);
    }

    private void initDownloaders() {
        IFileDownloadFactory fileDownloadFactory = getFileDownloadFactory();
        // Innermost layer: each network download is wrapped so it writes to a partial file keyed
        // by the cache key that the outer layers pass in.
        IManifestFileDownloadFactory partialDownloadFactory = (url, cacheKey, size, destPath, prioritized) ->
                createPartialFileDownload(fileDownloadFactory, url, cacheKey, size, destPath, prioritized);
        DiskCheckingFileDownloadFactory unzipperDownloader = new DiskCheckingFileDownloadFactory(partialDownloadFactory,
                mRegistry,
                mFileSystemExecutor,
                mCallbackQueue);
        // Built over the disk-checking layer with the downloaded-files path, the shared
        // file-system executor and the callback queue.
        DeduplicationDownloader deduplicationDownloader = new DeduplicationDownloader(unzipperDownloader,
                mDownloadedFilesDir.getAbsolutePath(),
                mFileSystemExecutor,
                mCallbackQueue);
        // DownloadSession calls this with each manifest file's hash id, which is passed unchanged
        // to the deduplication layer.
        mDeduplicationDownloader = (url, hashId, size, destPath, prioritized) ->
                createTempFileDownload(deduplicationDownloader, url, hashId, size, destPath, prioritized);
    }

    private void initFolders() {
        mDownloadedFilesDir = new File(mBaseDir, "DownloadedFiles");
        mPartialDownloadDir = new File(mBaseDir, "PartiallyDownloadedFiles");
    }

    private void initRegistry() {
        AtomicFileDataStore atomicFileDataStore = new AtomicFileDataStore(new File(mBaseDir, "Registry.store"));
        RelativePathFactory relativePathFactory = new RelativePathFactory(mBaseDir.getAbsolutePath());
        mRegistry = new ManifestRegistry(atomicFileDataStore, relativePathFactory);
    }

    /**
     * The network download is only created when ManifestFileDownload invokes the factory. The
     * partial file is named by cacheKey alone, so the same key always maps to the same partial
     * file path.
     */
    private IFileDownload createPartialFileDownload(final IFileDownloadFactory fileFactory,
                                                    final String url,
                                                    String cacheKey,
                                                    final long size,
                                                    final String destPath,
                                                    final boolean prioritized) {
        ManifestFileDownload.DownloadFactory downloadFactory = () -> fileFactory.getFileDownload(url, destPath, prioritized);
        File partialDownloadFile = new File(mPartialDownloadDir, cacheKey);
        return new ManifestFileDownload(destPath, partialDownloadFile.getAbsolutePath(), size, downloadFactory, mFileSystemExecutor, mCallbackQueue);
    }

    /**
     * Same wrapping as createPartialFileDownload, but over the deduplication layer. Each call uses
     * a fresh random name in the temp folder, so two downloads to the same destination never share
     * a temp file.
     */
    private IFileDownload createTempFileDownload(final DeduplicationDownloader deduplicationDownloader,
                                                 final String url,
                                                 String hashId,
                                                 final long size,
                                                 final String destPath,
                                                 final boolean prioritized) {
        ManifestFileDownload.DownloadFactory downloadFactory = () -> deduplicationDownloader.getFileDownload(url, hashId, size, destPath, prioritized);
        File tempDownloadFile = new File(mTempDir, UUID.randomUUID().toString());
        return new ManifestFileDownload(destPath, tempDownloadFile.getAbsolutePath(), size, downloadFactory, mFileSystemExecutor, mCallbackQueue);
    }

    /**
     * Called through each Download's completion callback. Removing a token that is already gone
     * does nothing, so a repeated completion for the same download is harmless.
     */
    private void onCompleteDownload(UUID token) {
        mDownloadTokens.remove(token);
        if (mDownloadTokens.isEmpty()) {
            // Once no downloads are running, clear temporary and partial files after a delay
            mCleanUpQueue.postDelayed(600_000, () -> mFileSystemExecutor.execute(() -> {
                // Checked again when the job runs, because a download started during the 600_000
                // delay adds a token and still needs its temp and partial files. Every time the
                // list empties a new job is posted, and each pending job repeats this check.
                if (!mDownloadTokens.isEmpty()) {
                    return;
                }
                deleteFolderContent(mTempDir);
                deleteFolderContent(mPartialDownloadDir);
            }));
        }
    }

    /**
     * Same setup as the first constructor but with caller-supplied executor, queues and file
     * download factory. mFileDownloadFactory is assigned before initDownloaders, so the chain is
     * built on the injected factory.
     */
    public Fetch(File baseDir, File tempDir, IAppdataNetworking appDataNetwork, Executor fsExecutor, RunnableQueue callbackQueue, RunnableQueue backgroundQueue, RunnableQueue cleanupQueue, IFileDownloadFactory fileDownloadFactory) {
        mBaseDir = baseDir;
        mTempDir = tempDir;
        initRegistry();
        mAppdataNetworking = appDataNetwork;
        mFileSystemExecutor = fsExecutor;
        mCallbackQueue = callbackQueue;
        mBackgroundQueue = backgroundQueue;
        mCleanUpQueue = cleanupQueue;
        mFileDownloadFactory = fileDownloadFactory;
        initFolders();
        initDownloaders();
    }

    private Download startDownload(ManifestProvider manifestProvider,
                                   String filesDestinationFolderPath,
                                   Download.DownloadDelegate manifestDownloadListener,
                                   boolean prioritized) {
        // Each download gets its own DownloadSession over the shared factory chain, with its own
        // destination folder and priority.
        DownloadSession downloadSession = new DownloadSession(mDeduplicationDownloader, filesDestinationFolderPath, prioritized);
        UUID token = UUID.randomUUID();
        // The token is added before start, so a completion reported while start is still running
        // finds and removes it.
        mDownloadTokens.add(token);
        Download download = new Download(manifestProvider, downloadSession, () -> onCompleteDownload(token));
        download.start(manifestDownloadListener);
        return download;
    }

    /**
     * Registers the given {@code manifest} as ephemeral and downloads its files into
     * {@code filesDestinationFolderPath}.
     *
     * @param manifest                   The manifest whose files are downloaded.
     * @param filesDestinationFolderPath Destination folder path for all files in manifest.
     * @param manifestDownloadListener   The listener that will be notified whenever a relevant download callback happens.
     * @param prioritized                if set to true the download will be prioritized.
     */
    public Download startDownloadingManifest(final Manifest manifest,
                                             String filesDestinationFolderPath,
                                             Download.DownloadDelegate manifestDownloadListener,
                                             boolean prioritized) {
        // Hands over the given manifest without any network fetch. The cancelled flag turns start
        // into a no-op after cancel, so neither the registration nor the completion happens.
        ManifestProvider manifestProvider = new ManifestDelegateProvider(new ManifestDelegateProvider.Delegate() {
            private boolean cancelled = false;

            @Override
            public void start(ManifestProvider.Completion completion) {
                if (cancelled) return;
                // Registers before completing, so the manifest is in the registry before its files
                // are requested; success is always reported as true.
                mRegistry.registerEphemeralManifest(manifest, filesDestinationFolderPath);
                completion.onComplete(manifest, true);
            }

            @Override
            public void cancel() {
                cancelled = true;
            }
        });
        return startDownload(manifestProvider, filesDestinationFolderPath, manifestDownloadListener, prioritized);
    }

    /**
     * Same as the prioritized overload with prioritized false.
     */
    public Download startDownloadingManifest(final Manifest manifest,
                                             String filesDestinationFolderPath,
                                             Download.DownloadDelegate manifestDownloadListener) {
        return startDownloadingManifest(manifest, filesDestinationFolderPath, manifestDownloadListener, false);
    }

    /**
     * Downloads the manifest from {@code manifestUrl}, stores it at {@code manifestStoringPath},
     * registers it and then downloads its files into {@code filesDestinationFolderPath}.
     *
     * @param manifestUrl                URL of the manifest.
     * @param manifestStoringPath        Path where the downloaded manifest is stored.
     * @param filesDestinationFolderPath Destination folder path for all files in manifest.
     * @param manifestDownloadListener   The listener that will be notified whenever a relevant download callback happens.
     * @param prioritized                if set to true the download will be prioritized.
     * @return the started download, or {@code null} if no download could be created for the manifest.
     */
    public Download startDownloadingManifest(String manifestUrl,
                                             String manifestStoringPath,
                                             String filesDestinationFolderPath,
                                             Download.DownloadDelegate manifestDownloadListener,
                                             boolean prioritized) {
        // The manifest file itself goes through the plain file download factory, not the
        // deduplication chain, into a randomly named file in the temp folder.
        IFileDownload fileDownload = getFileDownloadFactory().getFileDownload(manifestUrl, new File(mTempDir, UUID.randomUUID().toString()).getAbsolutePath(), prioritized);
        if (fileDownload == null) {
            // Returning here adds no token, so the cleanup bookkeeping is untouched.
            return null;
        }
        ManifestDownload manifestDownload = new ManifestDownload(fileDownload, manifestUrl, manifestStoringPath, mFileSystemExecutor, mCallbackQueue);
        ManifestProvider manifestProvider = new ManifestProvider() {
            @Override
            public void cancel() {
                manifestDownload.cancel();
            }

            @Override
            public void start(Completion completion) {
                // The stored manifest is registered only when the fetch succeeded, and before
                // Download is told, so file downloads start after registration.
                manifestDownload.start((manifest, success) -> {
                    if (success) {
                        mRegistry.registerManifestFromPath(manifestStoringPath, filesDestinationFolderPath);
                    }
                    completion.onComplete(manifest, success);
                });
            }
        };
        return startDownload(manifestProvider, filesDestinationFolderPath, manifestDownloadListener, prioritized);
    }

    public Download startDownloadingManifest(String manifestUrl,
                                             String manifestStoringPath,
                                             String filesDestinationFolderPath,
                                             Download.DownloadDelegate manifestDownloadListener) {
        // Same as the prioritized URL overload with prioritized false.
        return startDownloadingManifest(manifestUrl, manifestStoringPath, filesDestinationFolderPath, manifestDownloadListener, false);
    }
}
