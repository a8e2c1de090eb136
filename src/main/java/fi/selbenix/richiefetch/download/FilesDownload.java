/*
 * Downloads a list of manifest files side by side, with one IFileDownload per file from the
 * factory, and merges their callbacks into one listener. start() fills three maps (file to
 * download, download back to file, relative path to state) and sums the expected sizes, then
 * starts every download with itself as the listener. Each per-file callback finds its file through
 * the reverse map and updates that file's state, and it may report overall progress. A file leaves
 * the download map when it succeeds, and an empty map means the whole set succeeded. One failure
 * cancels every download, and cancel() clears the maps so that later callbacks find no file.
 */
package fi.selbenix.richiefetch.download;

import fi.selbenix.richiefetch.manifest.ManifestFile;

import java.util.HashMap;
import java.util.List;

public class FilesDownload implements FileDownloadListener {

    private final List<ManifestFile> mFiles;
    private final FileDownloadFactory mDownloadFactory;
    /**
     * Holds only the downloads still pending, so its size is the number of files left.
     */
    private HashMap<ManifestFile, IFileDownload> mDownloads = new HashMap<>();
    private HashMap<IFileDownload, ManifestFile> mFilesLookup = new HashMap<>();
    /**
     * Keyed by relative path, so files that share a path share one state entry; downloadState 0
     * means not started, 1 means started and 2 means finished or failed.
     */
    private HashMap<String, FileDownloadState> mDownloadState = new HashMap<>();
    private FilesDownloadListener mListener;
    private boolean mIsCancelled = false;
    /**
     * Counts only positive file sizes; for example, sizes 100, -1 and 50 give 150.
     */
    private long mTotalbytesExpected = 0L;

    public interface FilesDownloadListener {
        void onFileCompleteDownload(FilesDownload downloader, ManifestFile file, String path);

        void onFilesDownloadSuccess(FilesDownload downloader);

        void onFilesDownloadFailed(FilesDownload downloader, Exception e);

        void onDownloadProgress(FilesDownload downloader, long totalBytesReceived, long totalBytesExpected);
    }

    public interface FileDownloadFactory {
        IFileDownload downloadForFile(ManifestFile file);
    }

    /**
     * Creates an instance of files downloader with an array of manifest files and an associated factory that'll be used
     * to generate the downloads.
     *
     * @param files           the with the list of the manifest files that will be downloaded.
     * @param downloadFactory the factory that will generate the downloads for the actual manifest files.
     */
    public FilesDownload(List<ManifestFile> files, FileDownloadFactory downloadFactory) {
        mFiles = files;
        mDownloadFactory = downloadFactory;
    }

    /**
     * Cancels all the suscribed file downloads, all the callbacks after will be ignored!
     */
    public void cancel() {
        mIsCancelled = true;
        cancelAllDownloads();
        mFilesLookup.clear();
        mDownloads.clear();
        mDownloadState.clear();
    }

    public void start(FilesDownloadListener listener) {
        mListener = listener;
        mTotalbytesExpected = 0L;
        for (ManifestFile file : mFiles) {
            IFileDownload download = mDownloadFactory.downloadForFile(file);
            // A null download fails the whole set before anything starts; failed() cancels the
            // downloads created so far, though none of them has been started.
            if (download == null) {
                /* quit and fail */
                failed(null);
                return;
            }
            mDownloads.put(file, download);
            mFilesLookup.put(download, file);
            FileDownloadState fileState = new FileDownloadState();
            fileState.downloadState = 0;
            mDownloadState.put(file.getRelativePath(), fileState);
            if (file.getSize() > 0) {
                mTotalbytesExpected += file.getSize();
            }
        }
        checkForSuccess();
        // Downloads start only after every map is filled, so any callback, even one made during
        // start(), finds its file and state.
        for (ManifestFile file : mFiles) {
            IFileDownload download = mDownloads.get(file);
            download.start(this);
        }

    }

    private void cancelAllDownloads() {
        for (IFileDownload download : mDownloads.values()) {
            if (download == null) {
                continue;
            }
            download.cancel();
        }
    }

    private void checkForSuccess() {
        // start() calls this before starting any download, so an empty file list reports success
        // at once.
        if (mDownloads.size() > 0) {
            return;
        }
        if (mListener != null) {
            mListener.onFilesDownloadSuccess(this);
        }
    }

    private void failed(Exception e) {
        cancelAllDownloads(); // Stops other downloads if one of them failed.
        if (mListener != null) {
            mListener.onFilesDownloadFailed(this, e);
        }
    }

    /**
     * Stays silent until every file has left state 0, then adds up the bytes received for all
     * files.
     */
    private void notifyProgress() {
        long bytesReceived = 0;
        for (FileDownloadState state : mDownloadState.values()) {
            if (state.downloadState == 0) {
                /* don't inform about progress if one of the downloads hasn't even started */
                return;
            }
            bytesReceived += state.totalBytesReceived;
        }
        if (mListener != null) {
            mListener.onDownloadProgress(this, bytesReceived, mTotalbytesExpected);
        }
    }

    @Override
    public void onSucceedDownloadToPath(IFileDownload download, String path, int statusCode) {
        if (mIsCancelled) {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }
        FileDownloadState fileState = mDownloadState.get(file.getRelativePath());
        // A download that finished without any progress callbacks is credited with its full
        // manifest size, so the reported total can reach the expected value.
        if (fileState.totalBytesReceived == 0 && file.getSize() > 0) {
            fileState.totalBytesReceived = file.getSize();
        }
        fileState.downloadState = 2;
        // Removing the file is what lets checkForSuccess find the map empty after the last
        // success.
        mDownloads.remove(file);
        notifyProgress();
        if (mListener != null) {
            mListener.onFileCompleteDownload(this, file, path);
        }
        checkForSuccess();
    }

    @Override
    public void onStart(IFileDownload download) {
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }
        mDownloadState.get(file.getRelativePath()).downloadState = 1;
        notifyProgress();
    }

    @Override
    public void onDownloadProgress(IFileDownload download, long bytesReceived, long totalSize) {
        if (mIsCancelled) {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }
        mDownloadState.get(file.getRelativePath()).totalBytesReceived = bytesReceived;
        notifyProgress();
    }

    @Override
    public void onFailedDownload(IFileDownload download, int statusCode, Exception exception) {
        if (mIsCancelled) {
            return;
        }
        ManifestFile file = mFilesLookup.get(download);
        if (file == null) {
            return;
        }
        // Marked finished so it no longer holds back progress reports; failed() then cancels all
        // downloads, this one included.
        mDownloadState.get(file.getRelativePath()).downloadState = 2;
        failed(exception);
    }
}
