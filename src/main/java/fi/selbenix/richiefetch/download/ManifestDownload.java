package fi.selbenix.richiefetch.download;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.RunnableQueue;
import fi.selbenix.richiefetch.manifest.Manifest;
import fi.selbenix.richiefetch.manifest.ManifestParser;
import fi.selbenix.richiefetch.manifest.ManifestPersistence;

import java.io.File;
import java.net.URI;
import java.util.concurrent.Executor;

/**
 * Provides a manifest, reusing one already stored at the destination path or downloading, parsing
 * and storing it otherwise.
 */
public class ManifestDownload implements FileDownloadListener, ManifestProvider {
    private final IFileDownload mManifestFileDownload;
    private final String mManifestUrl;
    private final String mDestinationPath;
    private final RunnableQueue mCallbackQueue;
    private final Executor mFileSystemExecutor;
    private Completion mCompletion;
    private boolean mCanceled = false;

    /**
     * Constructor of the class.
     *  @param manifestFileDownload an instance of IFileDownload with the actual download for the manifest.
     * @param manifestUrl the manifest URL to be downloaded, used to generate the assets download URLs.
     * @param destinationPath the destination path where the manifest will be stored.
     * @param executor the executor inside which the file download parsing will be performed, so we don't block the main thread.
     * @param callbackQueue the RunnableQueue
     */
    public ManifestDownload(IFileDownload manifestFileDownload,
                            String manifestUrl,
                            String destinationPath,
                            Executor executor,
                            RunnableQueue callbackQueue) {
        mManifestFileDownload = manifestFileDownload;
        mManifestUrl = manifestUrl;
        mDestinationPath = destinationPath;
        mFileSystemExecutor = executor;
        mCallbackQueue = callbackQueue;
    }

    /**
     * A implementation of {@code ManifestProvider.cancel()}.
     * It's safe to call inside of {@code ManifestProvider.Completion.onComplete()}
     */
    @Override
    public void cancel() {
        mCanceled = true;
        mManifestFileDownload.cancel();
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload fileDownload, String path, int statusCode) {
        // Reading and parsing the file happens off the calling thread on the file system executor.
        mFileSystemExecutor.execute(() -> processDownloadedManifest(path));
    }

    @Override
    public void onFailedDownload(IFileDownload fileDownload, int statusCode, Exception exception) {
        // Reported through the callback queue, like the other completions.
        if (mCanceled) return;
        onFail();
    }

    /**
     * Starts the execution of the manifest download, parsing and persistence.
     * @param completion the completion with the retrieved manifest, all the callbacks happen on the queue that the instance
     *                   was initialized with.
     */
    @Override
    public void start(Completion completion) {
        // Once cancelled, start does nothing and the completion is never called.
        if (mCanceled) return;
        mCompletion = completion;
        mFileSystemExecutor.execute(this::checkForExistingDownloadedManifest);
    }

    /**
     * Will check as a precondition if the manifest was already downloaded on the provided
     * mDestinationPath.
     */
    private void checkForExistingDownloadedManifest() {
        // Schedules a second task on the same executor, so the stored-manifest check runs one hop
        // after start's own task.
        mFileSystemExecutor.execute(() -> {
            Manifest manifest = ManifestPersistence.parseManifestFromPath(mDestinationPath);
            if (manifest != null) onSuccess(manifest);
            else mCallbackQueue.post(() -> mManifestFileDownload.start(this));
        });
    }

    /**
     * Processes the manifest downloaded to the provided {@code downloadPath} calculating the downloaded
     * path and parsing the manifest data.
     * @param downloadPath the path where we already downloaded the manifest.
     */
    private void processDownloadedManifest(String downloadPath) {
        File downloadedFile = new File(downloadPath);
        String manifestData = Helpers.loadStringFromDisk(downloadedFile);
        if (manifestData == null || manifestData.isEmpty()) {
            onFail();
            return;
        }
        // The temporary download is deleted as soon as its contents are read; a failed delete is
        // only logged and processing continues.
        boolean result = downloadedFile.delete();
        if (!result) {
            Log.error("Failed deleting temporal file at path: " + downloadPath);
        }
        try {
            URI manifestUri = new URI(mManifestUrl);
            String assetsPath = manifestUri.resolve(manifestUri.getPath().endsWith("/") ? ".." : ".").toString();
            Manifest manifest = ManifestParser.parseManifest(manifestData, assetsPath);
            if (manifest == null) {
                Log.error("Unable to parse manifest");
                onFail();
                return;
            }
            // Success is reported only after the raw data is stored, so the next start finds it at
            // the destination path.
            if (ManifestPersistence.writeManifestData(manifestData, assetsPath, mDestinationPath)){
                onSuccess(manifest);
            } else {
                onFail();
            }
        } catch (Exception e) {
            e.printStackTrace();
            onFail();
        }
    }

    private void onFail() {
        if (mCompletion == null) return;
        mCallbackQueue.post(() -> mCompletion.onComplete(null, false));
    }

    private void onSuccess(Manifest manifest) {
        if (mCompletion == null) return;
        mCallbackQueue.post(() -> completeWithManifest(manifest));
    }

    private void completeWithManifest(Manifest manifest) {
        mCompletion.onComplete(manifest, true);
    }

    @Override
    public void onDownloadProgress(IFileDownload fileDownload, long totalBytesReceived, long totalBytesExpected) { /* no-op */ }

    @Override
    public void onStart(IFileDownload fileDownload) { /* no-op */ }
}
