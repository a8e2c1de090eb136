package fi.selbenix.maggio.reader;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Log;
import fi.selbenix.common.Orientation;
import fi.selbenix.common.urldownload.SpeedTracker;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Article;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.IssueXMLParser;
import fi.selbenix.maggio.reader.model.Page;
import fi.selbenix.maggio.reader.model.PageFileReference;
import fi.selbenix.maggio.reader.model.PageOrientation;
import fi.selbenix.maggio.reader.model.Size;
import fi.selbenix.maggio.reader.model.Thumbnail;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycleListener;
import fi.selbenix.maggio.reader.rendering.Operation;
import fi.selbenix.maggio.reader.rendering.PageOrientationProcessOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/**
 * An issue in the library: downloads its metadata (the issue XML) and its package archive into
 * its base path, processes the package (extracts it through the load delegate's DataProcessor,
 * parses the metadata, loads its preplaced ads, renders missing grid thumbnails) and prepares it
 * for the reading screen.
 * Progress is kept in a state file in the base path, so a stopped download or processing can be
 * continued after a restart. State changes and delegate calls happen on the main thread.
 */
public class LibraryIssue {
    /**
     * Intent extra of the reading screen: whether crosswords are shown.
     */
    public static final String EXTRA_ENABLE_CROSSWORDS = "MaggioReaderEnableCrosswords";

    static final String STATE_FILE_NAME = "maggio-issue.json";
    static final String METADATA_FILE_NAME = "issue.xml";
    static final String ARCHIVE_FILE_NAME = "issue-package";
    /** Stands in the base path once the issue can be prepared for presentation (the editions' on-disk list reads it). */
    static final String READY_MARKER_FILE_NAME = "readyToBePreparedForPresentation";
    static final String THUMBNAILS_DIRECTORY = "thumbnails";

    public interface LoadDelegate {
        /**
         * @param forExeProcessing true for the package contents, which are encrypted
         */
        DataProcessor dataProcessorForLibraryIssue(LibraryIssue issue, boolean forExeProcessing);

        void libraryIssueReadyForPresentationPreparation(LibraryIssue issue);

        void libraryIssueLoadFailed(LibraryIssue issue, Exception e);

        void libraryIssueStartedDownload(LibraryIssue issue);

        void libraryIssueDownloadCompleted(LibraryIssue issue);

        void libraryIssueDownloadProgressed(LibraryIssue issue, long bytesRead, long bytesTotal);

        void libraryIssueFinishedProcessing(LibraryIssue issue);

        void libraryIssueResumedDownload(LibraryIssue issue);
    }

    public interface PreparationListener {
        void onLibraryIssuePrepared(LibraryIssue libraryIssue);

        void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception e);
    }

    /**
     * How far the download has got.
     */
    public static final class LoadState {
        private final SpeedTracker mSpeedTracker = new SpeedTracker();
        private volatile boolean mDoneDownloading;

        public boolean isDoneDownloading() {
            return mDoneDownloading;
        }

        /**
         * Bytes per second over the last moments of the download.
         */
        public double getCurrentDownloadSpeed() {
            return mSpeedTracker.getCurrentSpeed();
        }
    }

    private enum Phase {
        NEW,
        DOWNLOADING,
        DOWNLOAD_PAUSED,
        PROCESSING,
        PROCESSING_PAUSED,
        PROCESSED,
        PREPARING,
        PREPARED,
        INVALID
    }

    private final String mID;
    private File mBasePath;
    private final Factory mFactory;
    private final Executor mFileSystemExecutor;
    private final IssueRenderingLifecycle mLifecycle;
    private final boolean mDisablePreplacedAds;
    private final boolean mEnableCrosswords;
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    private final LoadState mLoadState = new LoadState();
    private final List<Operation> mThumbnailOperations = new ArrayList<>();

    private volatile Phase mPhase = Phase.NEW;
    private LoadDelegate mLoadDelegate;
    private URLDownload mCurrentDownload;
    private Issue mIssue;
    private float mCustomMaximumZoomFactor;

    // Kept in the state file
    private URL mArchiveUrl;
    private URL mMetadataUrl;
    private int mArchiveVersion;
    private int mMetadataVersion;
    private String mVariantName;
    private boolean mMetadataDownloaded;
    private boolean mArchiveExtracted;

    /**
     * @param adManager the ads are handled through the factory, which holds the same ad manager
     */
    public LibraryIssue(String id, File basePath, AdManager adManager, Factory factory, Executor fileSystemExecutor,
                        IssueRenderingLifecycle lifecycle, boolean disablePreplacedAds, boolean enableCrosswords) {
        mID = id;
        mBasePath = basePath;
        mFactory = factory;
        mFileSystemExecutor = fileSystemExecutor;
        mLifecycle = lifecycle;
        mDisablePreplacedAds = disablePreplacedAds;
        mEnableCrosswords = enableCrosswords;
    }

    // Loading state from disk

    /**
     * Reads the state file of an issue loaded before; called on the file system executor before
     * the issue is handed out.
     *
     * @return null on success, else what failed (a missing state file or metadata among others)
     */
    public Exception loadMetadata() {
        try {
            File stateFile = new File(mBasePath, STATE_FILE_NAME);
            JSONObject state = new JSONObject(new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8));
            mArchiveUrl = new URL(state.getString("archiveUrl"));
            mMetadataUrl = new URL(state.getString("metadataUrl"));
            mArchiveVersion = state.getInt("archiveVersion");
            mMetadataVersion = state.getInt("metadataVersion");
            mVariantName = state.optString("variantName", null);
            mMetadataDownloaded = state.getBoolean("metadataDownloaded");
            mLoadState.mDoneDownloading = state.getBoolean("archiveDownloaded");
            mArchiveExtracted = state.getBoolean("archiveExtracted");
            if (mArchiveExtracted) {
                if (!getMetadataFile().exists()) {
                    throw new FileNotFoundException(getMetadataFile().toString());
                }
                mPhase = Phase.PROCESSED;
            } else if (mLoadState.mDoneDownloading) {
                mPhase = Phase.PROCESSING_PAUSED;
            } else {
                mPhase = Phase.DOWNLOAD_PAUSED;
            }
            return null;
        } catch (Exception e) {
            Log.warn("Loading issue state failed in " + mBasePath + ": " + e);
            return e;
        }
    }

    private void saveState() {
        try {
            JSONObject state = new JSONObject();
            state.put("archiveUrl", mArchiveUrl.toString());
            state.put("metadataUrl", mMetadataUrl.toString());
            state.put("archiveVersion", mArchiveVersion);
            state.put("metadataVersion", mMetadataVersion);
            if (mVariantName != null) {
                state.put("variantName", mVariantName);
            }
            state.put("metadataDownloaded", mMetadataDownloaded);
            state.put("archiveDownloaded", mLoadState.mDoneDownloading);
            state.put("archiveExtracted", mArchiveExtracted);
            Files.write(new File(mBasePath, STATE_FILE_NAME).toPath(), state.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.error("Saving issue state failed", e);
        }
    }

    // Downloading

    /**
     * Downloads the metadata and then the archive.
     *
     * @param username             with password, HTTP basic authentication for the downloads, or null
     * @param processAfterDownload start processing as soon as the archive is downloaded, else wait
     *                             for continueProcessing()
     */
    public void startDownload(URL archiveUrl, URL metadataUrl, int archiveVersion, int metadataVersion,
                              String variantName, String username, String password, boolean processAfterDownload) {
        mArchiveUrl = archiveUrl;
        mMetadataUrl = metadataUrl;
        mArchiveVersion = archiveVersion;
        mMetadataVersion = metadataVersion;
        mVariantName = variantName;
        mMetadataDownloaded = false;
        mLoadState.mDoneDownloading = false;
        mArchiveExtracted = false;
        saveState();
        mPhase = Phase.DOWNLOADING;
        mFactory.getRuleEngine().downloadBegan(mID);
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueStartedDownload(this);
        }
        downloadNext(username, password, processAfterDownload);
    }

    /**
     * Resumes a stopped download from the URLs in the state file; processing follows it.
     */
    public void continueDownload(String username, String password) {
        mPhase = Phase.DOWNLOADING;
        mFactory.getRuleEngine().downloadBegan(mID);
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueResumedDownload(this);
        }
        downloadNext(username, password, true);
    }

    private void downloadNext(String username, String password, boolean processAfterDownload) {
        final boolean metadata = !mMetadataDownloaded;
        URL url = metadata ? mMetadataUrl : mArchiveUrl;
        File destination = metadata ? getMetadataFile() : getArchiveFile();
        mCurrentDownload = mFactory.queueFileDownload(url, destination, username, password, new URLDownload.Listener() {
            @Override
            public void onDownloadProgress(URLDownload download) {
                runOnMainThread(() -> {
                    if (metadata || mPhase != Phase.DOWNLOADING) {
                        return;
                    }
                    long received = download.getReceivedTotalLength();
                    mLoadState.mSpeedTracker.addCurrentByteCount(received);
                    if (mLoadDelegate != null) {
                        mLoadDelegate.libraryIssueDownloadProgressed(LibraryIssue.this, received, download.getExpectedTotalContentLength());
                    }
                });
            }

            @Override
            public void onCompletion(URLDownload download, boolean isSuccessful, Exception exception) {
                runOnMainThread(() -> {
                    if (download.isCanceled() || mPhase != Phase.DOWNLOADING) {
                        return;
                    }
                    mCurrentDownload = null;
                    int status = download.getHttpStatusCode();
                    if (!isSuccessful || (status != 200 && status != 206)) {
                        mPhase = Phase.DOWNLOAD_PAUSED;
                        mFactory.getRuleEngine().downloadDidEnd(mID);
                        fail(new DownloadErrorException("Downloading " + download.getURL() + " failed, status " + status, exception));
                        return;
                    }
                    if (metadata) {
                        mMetadataDownloaded = true;
                        saveState();
                        downloadNext(username, password, processAfterDownload);
                        return;
                    }
                    mLoadState.mDoneDownloading = true;
                    saveState();
                    if (mLoadDelegate != null) {
                        mLoadDelegate.libraryIssueDownloadCompleted(LibraryIssue.this);
                    }
                    if (processAfterDownload) {
                        startProcessing();
                    } else {
                        mPhase = Phase.PROCESSING_PAUSED;
                    }
                });
            }
        });
    }

    // Processing

    public void continueProcessing() {
        mFactory.getRuleEngine().downloadBegan(mID);
        startProcessing();
    }

    /**
     * Extracts the archive, parses the metadata, then renders the thumbnails the package lacks.
     * The issue can be prepared for presentation once parsed; processing finishes with the
     * thumbnails.
     */
    private void startProcessing() {
        mPhase = Phase.PROCESSING;
        final File basePath = mBasePath;
        if (mArchiveExtracted) {
            mFileSystemExecutor.execute(() -> parseForProcessing(basePath));
            return;
        }
        final DataProcessor processor;
        try {
            // Without a delegate the package is stored as downloaded.
            processor = mLoadDelegate != null ? mLoadDelegate.dataProcessorForLibraryIssue(this, true) : data -> data;
        } catch (RuntimeException e) {
            mPhase = Phase.PROCESSING_PAUSED;
            fail(e);
            return;
        }
        mFactory.extractArchive(getArchiveFile(), mArchiveUrl, basePath, processor, success -> {
            if (!success) {
                runOnMainThread(() -> {
                    if (mPhase != Phase.PROCESSING) {
                        return;
                    }
                    // A package that does not extract is downloaded again.
                    getArchiveFile().delete();
                    mMetadataDownloaded = false;
                    mLoadState.mDoneDownloading = false;
                    saveState();
                    mPhase = Phase.NEW;
                    mFactory.getRuleEngine().downloadDidEnd(mID);
                    fail(new Exception("Extracting the issue package failed"));
                });
                return;
            }
            getArchiveFile().delete();
            mArchiveExtracted = true;
            saveState();
            parseForProcessing(basePath);
        });
    }

    private void parseForProcessing(File basePath) {
        final Issue issue;
        try {
            issue = parseIssue(basePath);
        } catch (Exception e) {
            runOnMainThread(() -> {
                mPhase = Phase.PROCESSING_PAUSED;
                mFactory.getRuleEngine().downloadDidEnd(mID);
                fail(e);
            });
            return;
        }
        runOnMainThread(() -> {
            if (mPhase != Phase.PROCESSING) {
                return;
            }
            mIssue = issue;
            mPhase = Phase.PROCESSED;
            markReadyToBePrepared();
            if (!mDisablePreplacedAds) {
                mFactory.loadPreplacedAds(issue);
            }
            mFactory.getRuleEngine().mandatoryPagesProcessed(mID);
            if (mLoadDelegate != null) {
                mLoadDelegate.libraryIssueReadyForPresentationPreparation(this);
            }
            processThumbnails(issue);
        });
    }

    private void markReadyToBePrepared() {
        try {
            new File(mBasePath, READY_MARKER_FILE_NAME).createNewFile();
        } catch (IOException e) {
            Log.error("Marking the issue ready failed in " + mBasePath, e);
        }
    }

    /**
     * Queues rendering of a grid thumbnail for every page orientation that has none; it is
     * written under the thumbnails directory. Thumbnails already on disk count as processed.
     */
    private void processThumbnails(Issue issue) {
        for (Page page : issue.getPages()) {
            for (Orientation orientation : new Orientation[]{Orientation.PORTRAIT, Orientation.LANDSCAPE}) {
                PageOrientation pageOrientation = page.getPageOrientation(orientation);
                if (pageOrientation == null || pageOrientation.areThumbnailsProcessed()
                        || !isRenderable(pageOrientation)) {
                    continue;
                }
                if (pageOrientation.getThumbnails().isEmpty()) {
                    PageFileReference reference = new PageFileReference();
                    reference.setFilePath(THUMBNAILS_DIRECTORY + "/" + page.getIndexInIssue() + "-" + orientation.name().toLowerCase(Locale.US) + ".jpg");
                    Thumbnail thumbnail = new Thumbnail();
                    thumbnail.setFileReference(reference);
                    thumbnail.setSize(page.thumbnailSizeForSpreadOrientation(orientation));
                    pageOrientation.getThumbnails().add(thumbnail);
                    if (new File(issue.getIssueBasePath(), reference.getFilePath()).exists()) {
                        pageOrientation.setThumbnailsProcessed(true);
                        continue;
                    }
                }
                Operation operation = new PageOrientationProcessOperation(pageOrientation);
                operation.setCompletionListener((op, results) -> {
                    if (results.getException() != null) {
                        Log.warn("Thumbnail not rendered for " + op + ": " + results.getException().getMessage());
                    }
                    runOnMainThread(() -> onThumbnailOperationDone(op));
                });
                mThumbnailOperations.add(operation);
            }
        }
        new File(issue.getIssueBasePath(), THUMBNAILS_DIRECTORY).mkdirs();
        if (mThumbnailOperations.isEmpty()) {
            finishProcessing();
            return;
        }
        for (Operation operation : new ArrayList<>(mThumbnailOperations)) {
            mFactory.getRuleEngine().addOperation(operation);
        }
    }

    /**
     * MDF pages need the native renderer; other pages need their image file.
     */
    private static boolean isRenderable(PageOrientation pageOrientation) {
        PageFileReference reference = pageOrientation.getPageFileReference();
        if (reference == null) {
            return false;
        }
        if (reference.getType() == PageFileReference.PageFileReferenceType.MDF) {
            return IssueRenderingLifecycle.areNativeLibrariesLoaded();
        }
        return reference.getFilePath() != null || pageOrientation.getPage().isAdLoaded();
    }

    private void onThumbnailOperationDone(Operation operation) {
        if (!mThumbnailOperations.remove(operation) || !mThumbnailOperations.isEmpty()) {
            return;
        }
        finishProcessing();
    }

    private void finishProcessing() {
        mFactory.getRuleEngine().downloadDidEnd(mID);
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueFinishedProcessing(this);
        }
    }

    /**
     * Parses the metadata file into an issue of this library issue; preplaced ad pages are left
     * out when they are disabled.
     */
    private Issue parseIssue(File basePath) throws Exception {
        File metadataFile = new File(basePath, METADATA_FILE_NAME);
        if (!metadataFile.exists()) {
            throw new Exception("No issue metadata", new FileNotFoundException(metadataFile.toString()));
        }
        Issue issue = new IssueXMLParser().parse(new FileInputStream(metadataFile));
        if (issue == null) {
            throw new Exception("Invalid issue metadata in " + metadataFile);
        }
        issue.setID(mID);
        issue.setIssueBasePath(basePath);
        issue.setCustomMaximumZoomFactor(mCustomMaximumZoomFactor);
        if (mDisablePreplacedAds) {
            for (Article article : issue.getArticles()) {
                Iterator<Page> pages = article.getPages().iterator();
                while (pages.hasNext()) {
                    if (pages.next().getAdID() != null) {
                        pages.remove();
                    }
                }
            }
            issue.setArticles(issue.getArticles());
        }
        return issue;
    }

    // Presentation

    /**
     * Parses the issue if processing has not already, then reports on the main thread.
     */
    public void startPreparingForPresentation(PreparationListener listener) {
        final Issue processedIssue = mIssue;
        final File basePath = mBasePath;
        mPhase = Phase.PREPARING;
        mFileSystemExecutor.execute(() -> {
            try {
                final Issue issue = processedIssue != null ? processedIssue : parseIssue(basePath);
                runOnMainThread(() -> {
                    if (mPhase != Phase.PREPARING) {
                        return;
                    }
                    mIssue = issue;
                    mPhase = Phase.PREPARED;
                    if (!mDisablePreplacedAds) {
                        mFactory.loadPreplacedAds(issue);
                    }
                    listener.onLibraryIssuePrepared(this);
                });
            } catch (Exception e) {
                runOnMainThread(() -> {
                    if (mPhase == Phase.PREPARING) {
                        mPhase = Phase.PROCESSED;
                    }
                    listener.onLibraryIssuePreparationFailed(this, e);
                });
            }
        });
    }

    /**
     * An intent for the reading screen showing this prepared issue, with a new presentation of
     * it registered in Maggio; null when the issue is not prepared.
     */
    public Intent intentForReadingActivity(Context context, AnalyticsListener analyticsListener) {
        if (mPhase != Phase.PREPARED || mIssue == null) {
            Log.error("Issue not prepared for presentation: " + this);
            return null;
        }
        Maggio.IssuePresentationInfo presentationInfo = new Maggio.IssuePresentationInfo(new IssueViewModel(mIssue));
        if (analyticsListener != null) {
            presentationInfo.addAnalyticsListener(analyticsListener);
        }
        String identifier = Maggio.getInstance().insertNewPresentationInfo(presentationInfo);
        Intent intent = new Intent(context, IssueReadingActivity.class);
        intent.putExtra(Maggio.MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY, identifier);
        intent.putExtra(EXTRA_ENABLE_CROSSWORDS, mEnableCrosswords);
        return intent;
    }

    public void setCustomMaximumZoomFactor(float customMaximumZoomFactor) {
        mCustomMaximumZoomFactor = customMaximumZoomFactor;
        if (mIssue != null) {
            mIssue.setCustomMaximumZoomFactor(customMaximumZoomFactor);
        }
    }

    // Stopping

    /**
     * Stops the running download or processing; both can be continued later.
     */
    public void cancel() {
        if (mPhase == Phase.DOWNLOADING) {
            if (mCurrentDownload != null) {
                mFactory.cancelDownload(mCurrentDownload);
                mCurrentDownload = null;
            }
            mPhase = Phase.DOWNLOAD_PAUSED;
            mFactory.getRuleEngine().downloadDidEnd(mID);
        } else if (mPhase == Phase.PROCESSING) {
            mPhase = Phase.PROCESSING_PAUSED;
            mFactory.getRuleEngine().downloadDidEnd(mID);
        }
        for (Operation operation : mThumbnailOperations) {
            operation.cancel();
        }
        mThumbnailOperations.clear();
    }

    /**
     * Stops all work before the issue's data is deleted and releases its ads container.
     */
    public void willBeDeleted() {
        cancel();
        if (mBasePath != null) {
            mFactory.deleteAdsContainer(mBasePath);
        }
    }

    /**
     * The issue is unusable afterwards; its base path is cleared.
     */
    public void invalidate() {
        mPhase = Phase.INVALID;
        mLoadDelegate = null;
        mIssue = null;
        mBasePath = null;
    }

    // State

    public void setLoadDelegate(LoadDelegate loadDelegate) {
        mLoadDelegate = loadDelegate;
    }

    public LoadState getLoadState() {
        return mLoadState;
    }

    public boolean isLoading() {
        return mPhase == Phase.DOWNLOADING || mPhase == Phase.PROCESSING || mPhase == Phase.PREPARING;
    }

    public boolean isDownloadStartable() {
        return mPhase == Phase.NEW;
    }

    public boolean isDownloadContinuable() {
        return mPhase == Phase.DOWNLOAD_PAUSED;
    }

    public boolean isProcessingContinuable() {
        return mPhase == Phase.PROCESSING_PAUSED;
    }

    public boolean isReadyToBePreparedForPresentation() {
        return mPhase == Phase.PROCESSED;
    }

    public boolean isPreparedForPresentation() {
        return mPhase == Phase.PREPARED;
    }

    public File getBasePath() {
        return mBasePath;
    }

    /**
     * The rendering lifecycle registered for this issue, or null.
     */
    public IssueRenderingLifecycleListener getCommonBitmapManagerInfoLoadListener() {
        return mLifecycle;
    }

    private File getMetadataFile() {
        return new File(mBasePath, METADATA_FILE_NAME);
    }

    private File getArchiveFile() {
        return new File(mBasePath, ARCHIVE_FILE_NAME);
    }

    private void fail(Exception e) {
        Log.error("Loading issue '" + mID + "' failed", e);
        if (mLoadDelegate != null) {
            mLoadDelegate.libraryIssueLoadFailed(this, e);
        }
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainThreadHandler.post(runnable);
        }
    }

    @Override
    public String toString() {
        return "LibraryIssue{id='" + mID + "', phase=" + mPhase + ", basePath=" + mBasePath + "}";
    }
}
