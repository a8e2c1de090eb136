/*
 * Coordinates issue downloads for the whole process through the single INSTANCE, which configure
 * must set up first because nearly every method uses the collaborators it stores. A download call
 * on the main thread creates a DownloadTask and then either loads an existing LibraryIssue from
 * its download directory or creates a new one. onLibraryIssue then installs a load delegate and
 * picks the next step from the issue's state. Starting or continuing a transfer first asks the
 * download info provider for URLs and keys, and the delegate callbacks then turn Maggio's progress
 * into local broadcasts, EventListener events and DownloadCallbacks. The maps mTasks, mIssues,
 * mIssuesWaitingForDownloadInformation and mLastNotificationPostDates hold the state that these
 * steps share.
 */
package fi.selbenix.editions.internal.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import fi.selbenix.ads.AdManager;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.ExecutorPool;
import fi.selbenix.common.IOUtils;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.editions.internal.entitlements.DownloadInfo;
import fi.selbenix.editions.internal.entitlements.DownloadInfoException;
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider;
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProviderHolder;
import fi.selbenix.editions.internal.event.AnalyticsEventWriter;
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider;
import fi.selbenix.editions.internal.util.DataStorage;
import fi.selbenix.editions.internal.util.LoadDelegateSupport;
import fi.selbenix.editions.internal.util.NoOpDataProcessor;
import fi.selbenix.maggio.reader.LibraryIssue;
import fi.selbenix.maggio.reader.Maggio;
import fi.selbenix.maggio.reader.loading.CryptorDataProcessor;
import fi.selbenix.maggio.reader.loading.DataProcessor;
import fi.selbenix.maggio.reader.loading.DownloadErrorException;
import fi.selbenix.maggio.reader.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * The single enum constant makes every field below shared state for all callers; the maps keep
 * entries across downloads until they are cancelled, deleted or finished.
 */
public enum IssueDownloader
{
    INSTANCE;

    /**
     * Context for this class.
     *
     */
    private Context mContext;

    /**
     * Instance of the storage location.
     */
    private StorageOption mStorageLocation;

    /**
     * Stores the collaborators used by later calls. download, deleteIssue, the delegate callbacks
     * and the broadcast helpers dereference these fields, so this has to run before any of them. A
     * second call replaces every field.
     */
    public void configure(
            Context context,
            StorageOption storageLocation,
            ConfigProvider configProvider,
            EventListener eventListener,
            ErrorHandler errorHandler,
            MaggioConfigurator maggioConfigurator,
            OnDiskEditionsProvider onDiskEditionsProvider)
    {
        mContext = context;
        // The broadcast manager comes from the given context and delivers every ACTION_ broadcast
        // of this class inside the app process only.
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mStorageLocation = storageLocation;
        mConfigProvider = configProvider;
        mEventListener = eventListener;
        mErrorHandler = errorHandler;
        mMaggioConfigurator = maggioConfigurator;
        mOnDiskEditionsProvider = onDiskEditionsProvider;
    }

    /**
     * Supplies the fallback decryption key and IV used by the data processor, the maximum zoom
     * factor set before presentation, and whether error broadcasts carry exception text.
     */
    public interface ConfigProvider
    {
        @Nullable String dataEncryptionKey();
        @Nullable String dataEncryptionIv();
        float issueMaxZoomFactor();
        boolean isDebug();
    }

    /**
     * Lifecycle hooks for analytics or bookkeeping. Each one receives the task's issueValues, and
     * onDownloadCompleted also receives the milliseconds elapsed since the task was created.
     */
    public interface EventListener
    {
        void onDownloadedIssueIsReadyToRead(@NonNull ContentValues issueValues);

        void onDownloadBegan(@NonNull ContentValues issueValues);
        void onDownloadResumed(@NonNull ContentValues issueValues);
        void onDownloadFailed(@NonNull ContentValues issueValues);
        void onDownloadCompleted(@NonNull ContentValues issueValues, long durationInMillis);
        void onDownloadCancelled(@NonNull ContentValues issueValues);

        void onProcessingCompleted(@NonNull ContentValues issueValues);
        void onProcessingResumed(@NonNull ContentValues issueValues);
        void onProcessingStopped(@NonNull ContentValues issueValues);
    }

    /**
     * Called only when preparing an issue for presentation fails. The prefix names the
     * LibraryIssue involved.
     */
    public interface ErrorHandler
    {
        void onIssuePreparationFailed(String prefix, Throwable e);
    }

    /**
     * Interface to ensure that Maggio is initialized before downloading.
     */
    public interface MaggioConfigurator
    {
        void ensureMaggio();
    }

    private MaggioConfigurator mMaggioConfigurator;
    private ConfigProvider mConfigProvider;
    private EventListener mEventListener;
    private ErrorHandler mErrorHandler;
    private OnDiskEditionsProvider mOnDiskEditionsProvider;

    /**
     * provides downloadInfo needed to download an issue, taken from EditionsDownloadInfoProviderHolder on the first download
     */
    private EditionsDownloadInfoProvider mDownloadInfoProvider;

    public static final String EXTRA_PROGRESS_DOWNLOADED_BYTES = "fi.selbenix.maggio.library.intent.extra.PROGRESS_DOWNLOADED_BYTES";
    public static final String EXTRA_PROGRESS_EXPECTED_BYTES =
            "fi.selbenix.maggio.library.intent.extra.PROGRESS_EXPECTED_BYTES";
    public static final String EXTRA_PROGRESS = "fi.selbenix.maggio.library.intent.extra.PROGRESS";
    public static final String EXTRA_MESSAGE = "fi.selbenix.maggio.library.intent.extra.MESSAGE";
    public static final String EXTRA_UUID = "fi.selbenix.maggio.library.intent.extra.UUID";
    public static final String EXTRA_PREPARED_FOR_PRESENTATION = "fi.selbenix.maggio.library.intent.extra.PREPARED_FOR_PRESENTATION";
    public static final String EXTRA_DOWNLOAD_SPEED_STRING =
            "fi.selbenix.maggio.library.intent.extra.DOWNLOAD_SPEED_STRING";
    public static final String ACTION_ERROR = "fi.selbenix.maggio.library.intent.action.ISSUE_OPEN_FAILED";
    public static final String ACTION_ISSUE_READY = "fi.selbenix.maggio.library.intent.action.ISSUE_READY";
    public static final String ACTION_PAUSE = "fi.selbenix.maggio.library.intent.action.PAUSE";
    public static final String ACTION_DOWNLOAD_STARTING = "fi.selbenix.maggio.library.intent.action.DOWNLOAD_STARTING";
    public static final String ACTION_DOWNLOAD_PROGRESS_CHANGE =
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_PROGRESS_CHANGE";
    public static final String ACTION_DOWNLOAD_COMPLETED =
            "fi.selbenix.maggio.library.intent.action.DOWNLOAD_COMPLETED";

    /**
     * Sent as EXTRA_PROGRESS when no percentage can be computed: at download start, and whenever
     * the total byte count is not positive.
     */
    private static final int NO_PROGRESS = -1;

    /**
     * Downloads in progress, by issue id.
     */
    private final ConcurrentHashMap<UUID, DownloadTask> mTasks = new ConcurrentHashMap<>();

    /**
     * Issue UUIDs of issues that are expecting to receive the "DownloadInfo" from DownloadInfoProvider, but haven't
     * been completed yet.
     */
    private final Set<UUID> mIssuesWaitingForDownloadInformation = new HashSet<>();

    /**
     * Posts work to the UI thread. It is used for Maggio issue deletion and ad container deletion,
     * so callers on other threads do not run those steps themselves.
     */
    Executor mMainThreadExecutor = ExecutorPool.INSTANCE.getUiExecutor();
    /**
     * The time in millis of the last progress broadcast for each issue, used to throttle
     * broadcasts to one per 250 ms. It is cleared on cancellation and when an issue becomes ready,
     * so the next download's first progress update is posted at once.
     */
    private final Map<UUID, Long> mLastNotificationPostDates = new HashMap<>();
    private LocalBroadcastManager mBroadcastManager;

    /**
     * LibraryIssue objects by issue id. They outlive their tasks, so a repeated download reuses
     * the object instead of loading it from disk again. The first object stored for an id is kept
     * until deleteLibraryIssue or deleteAllIssues removes it.
     */
    private final Map<UUID, LibraryIssue> mIssues = new HashMap<>();

    private final AnalyticsEventWriter mAnalyticsListener = AnalyticsEventWriter.INSTANCE;

    /**
     * Each task holds its callbacks only through a WeakReference, so they are skipped silently
     * once the caller has been garbage collected.
     */
    public interface DownloadCallbacks
    {
        void onIssueReady(@NonNull UUID id, @Nullable Intent readActivityIntent);

        void onDownloadProcessFinished(@NonNull UUID id, @NonNull Boolean succeeded, Throwable t);

        void onIssueDownloadFailedWithNoEntitlements(@NonNull UUID id);
    }

    /**
     * Whether a download task exists for the issue.
     */
    public boolean isIssueDownloading(@NonNull UUID id)
    {
        Assertions.assertMainThread();
        // A task exists from startDownload until the issue is ready or cancelled, including the
        // time spent waiting for download info.
        return mTasks.get(id) != null;
    }

    public void cleanIssueDownloadDir(
            @NonNull final Context context, String issueGuid, @Nullable final AdManager adManager,
            @Nullable final IOUtils.DeleteCompletion completion)
    {
        // The directory is named by the issueGuid given here; submitDownload names it by the UUID
        // string.
        final File downloadDir = DataStorage.issueDownloadDir(context, mStorageLocation, issueGuid);
        if (downloadDir != null && downloadDir.exists())
        {
            // With a directory present, deletion runs in the background and completion is handed
            // to IOUtils. Otherwise completion runs at once, so the caller is still told that
            // nothing is left to delete.
            IOUtils.deleteDirQuietlyInBackground(downloadDir, completion);
        }
        else if (completion != null)
        {
            completion.onDeletionCompleted();
        }

        File adsFolder = new File(downloadDir, "ads");
        // Ad container removal for the ads subfolder is posted to the UI thread regardless of
        // whether the issue directory existed.
        mMainThreadExecutor.execute(() -> adManager.deleteContainer(adsFolder));
    }

    /**
     * Cancels every known issue and deletes its Maggio data. When the flag is true, issues still
     * waiting for download info are skipped, but the final clear() still drops them from mIssues.
     */
    public void deleteAllIssues(boolean onlyDeleteIssuesNotWaitingForDownloadInformation)
    {
        for (UUID uuid : mIssues.keySet())
        {
            if (
                    onlyDeleteIssuesNotWaitingForDownloadInformation &&
                            mIssuesWaitingForDownloadInformation.contains(uuid)
                    )
            {
                continue;
            }

            // Leaving the waiting set makes any download info reply that is still pending for this
            // issue be ignored by the check in download(task, continuing).
            mIssuesWaitingForDownloadInformation.remove(uuid);
            // Stops the task without deleting files; the Maggio issue itself is deleted just
            // below.
            cancelDownload(uuid, false, null);
            LibraryIssue issue = mIssues.get(uuid);
            if (issue != null)
            {
                Maggio.getInstance().deleteLibraryIssue(issue);
            }
        }

        mIssues.clear();
    }

    /**
     * Marks the issue as not on disk, stops a running task, which also broadcasts ACTION_PAUSE,
     * and then drops the LibraryIssue from mIssues and schedules its Maggio deletion.
     */
    public void deleteIssue(@NonNull final UUID id)
    {
        mOnDiskEditionsProvider.updateOnDiskStateForIssue(id, false, false, null);

        DownloadTask task = mTasks.get(id);
        if (task != null)
        {
            cancelDownloadTaskAndNotify(id, task);
        }

        deleteLibraryIssue(id);
    }

    public void cancelDownload(@NonNull UUID id, boolean delete)
    {
        Assertions.assertMainThread();
        cancelDownload(id, delete, null);
    }

    /**
     * State of one download attempt. startMillis is taken at construction for the completion
     * duration. downloadInfo stays null until the info provider answers, and until then the data
     * processor passes data through unchanged.
     */
    public static class DownloadTask
    {
        LibraryIssue mLibraryIssue;
        DownloadInfo downloadInfo;
        UUID issueId;
        ContentValues issueValues;
        long startMillis = System.currentTimeMillis();

        final WeakReference<DownloadCallbacks> listener;

        public DownloadTask(UUID id, ContentValues values, DownloadCallbacks listener)
        {
            this.issueId = id;
            this.issueValues = values;
            this.listener = new WeakReference<>(listener);
        }
    }

    /**
     * Stops the task for id. With delete the issue data is removed and onDownloadCancelled fires;
     * without it onProcessingStopped fires. When there is no task, only a warning is logged and
     * neither event is sent.
     */
    private void cancelDownload(@NonNull final UUID id, boolean delete, Throwable t)
    {
        Assertions.assertMainThread();

        // Clearing the throttle time lets a later download of the same issue post its first
        // progress broadcast immediately.
        mLastNotificationPostDates.remove(id);

        DownloadTask task = mTasks.get(id);
        if (task != null)
        {
            // This removes the task from mTasks before deleteIssue runs, so deleteIssue finds no
            // task and does not cancel or broadcast a pause a second time.
            cancelDownloadTaskAndNotify(id, task);
            if (delete)
            {
                deleteIssue(id);
            }

            if (delete)
            {
                mEventListener.onDownloadCancelled(task.issueValues);
            }
            else
            {
                mEventListener.onProcessingStopped(task.issueValues);
            }
        }
        else
        {
            Log.warn("could not find task to be cancelled, uri: " + id);
        }

        // A failure cause also sends ACTION_ERROR and reports failure with that cause to the
        // task's listener.
        if (t != null)
        {
            notifyDownloadError(id);
            onDownloadProcessFinished(task, false, t);
        }

        onDownloadProcessFinished(task, true, null);
    }

    /**
     * Leaving the waiting set first means a download info reply that arrives later is dropped
     * rather than restarting a cancelled issue. ACTION_PAUSE is broadcast for every cancellation
     * routed through here, including deletions.
     */
    private void cancelDownloadTaskAndNotify(@NonNull final UUID id, DownloadTask task)
    {
        mIssuesWaitingForDownloadInformation.remove(id);

        cancelDownload(task);
        notifyDownloadPaused(id);

        mTasks.remove(id);
    }

    /**
     * Public entry point; it must run on the main thread. A second request for an issue that
     * already has a task does not restart it: the existing task's listener gets
     * onDownloadProcessFinished with false and an exception.
     */
    public void download(@NonNull final UUID id, ContentValues values, final DownloadCallbacks listener)
    {
        Assertions.assertMainThread();

        // Maggio must be initialised before Maggio.getInstance() is used further down this path.
        mMaggioConfigurator.ensureMaggio();

        if (mDownloadInfoProvider == null)
        {
            // The provider is fetched lazily on the first download and kept for every later one.
            // download(task, continuing) cancels with an error if it is still null.
            mDownloadInfoProvider = EditionsDownloadInfoProviderHolder.INSTANCE.getDownloadInfoProvider();
        }

        Log.debug("uri: " + id + ", listener: " + listener);
        DownloadTask task = mTasks.get(id);
        if (task == null)
        {
            startDownload(id, values, listener);
        }
        else
        {
            Log.warn("Issue is already downloading: " + id);
            onDownloadProcessFinished(task, false, new Exception("Issue already being downloaded/processed"));
        }
    }

    private void startDownload(@NonNull final UUID id, ContentValues values, final DownloadCallbacks listener)
    {

        // ACTION_DOWNLOAD_STARTING is broadcast even when the issue turns out not to exist, so
        // receivers can see a start followed by a failure.
        notifyDownloadStarting(id);

        // Empty ContentValues mean no issue data was found for the id; no task is created and the
        // listener is told directly.
        if (values.size() > 0)
        {
            DownloadTask task = new DownloadTask(id, values, listener);
            // The task is registered before submitDownload, because onLibraryIssue looks it up in
            // mTasks and returns early if it is missing.
            mTasks.put(id, task);

            submitDownload(task);
        }
        else
        {
            Log.error("no such issue to download, uri: " + id);
            listener.onDownloadProcessFinished(id, false, new Exception("Issue not found"));
        }

    }

    /**
     * Chooses how to obtain the LibraryIssue. An existing directory with a cached issue reuses it,
     * and an existing directory without one loads it from disk asynchronously. A missing directory
     * with a cached issue recreates the directory and reuses it. In every other case a fresh issue
     * is created.
     */
    private void submitDownload(final DownloadTask task)
    {
        final UUID id = task.issueId;
        final ContentValues issueValues = task.issueValues;
        // The guid column names the issue for Maggio, while the download directory is named by the
        // UUID string.
        final String issueGuid = issueValues.getAsString("guid");
        final File issueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, id.toString());

        LibraryIssue libraryIssue = mIssues.get(id);

        if (issueDownloadDir != null && issueDownloadDir.exists())
        {
            Log.debug("loading libraryIssue from existing data");

            if (libraryIssue != null)
            {
                onLibraryIssue(id, libraryIssue, issueValues);
            }
            else
            {
                Maggio.getInstance().loadLibraryIssue(issueGuid, issueDownloadDir,
                        new Maggio.LibraryIssueAdditionListener()
                        {
                            @Override
                            public void onLoadedLibraryIssue(
                                    Maggio maggio,
                                    LibraryIssue libraryIssue,
                                    File directory
                                    )
                            {
                                onLibraryIssue(id, libraryIssue, issueValues);
                            }

                            @Override
                            public void onFailedLoadingLibraryIssue(
                                    Maggio maggio,
                                    String issueID,
                                    File directory,
                                    Exception e
                                    )
                            {
                                Log.error("issueID: " + issueID + ", filePath: " + directory, e);

                                // A directory that cannot be loaded is discarded and a new issue
                                // is downloaded in its place. The failure is still reported to the
                                // event listener and the caller.
                                deleteIssueDirAndDownload(issueDownloadDir, id, issueGuid, issueValues);

                                mEventListener.onDownloadFailed(task.issueValues);
                                onDownloadProcessFinished(task, false, e);
                            }
                        }
                );
            }
        }
        else
        {
            Log.debug("no previous issue directory, create");
            if (libraryIssue != null && issueDownloadDir != null)
            {
                // mkdirs returning false only logs a warning; the cached issue is used regardless.
                if (!issueDownloadDir.mkdirs())
                {
                    Log.warn("Could not create directory: " + issueDownloadDir);
                }

                onLibraryIssue(id, libraryIssue, issueValues);
            }
            else
            {
                downloadNewIssue(issueDownloadDir, id, issueGuid, issueValues);
            }
        }

    }

    private void deleteIssueDirAndDownload(
            final File issueDownloadDir,
            final UUID id,
            final String issueGuid,
            final ContentValues issueValues
            )
    {
        deleteLibraryIssue(id);
        downloadNewIssue(issueDownloadDir, id, issueGuid, issueValues);
    }

    /**
     * Forgets the cached LibraryIssue and any pending info request. Removal from the map happens
     * immediately, while the Maggio-side deletion is posted to the UI thread.
     */
    private void deleteLibraryIssue(UUID id)
    {
        mIssuesWaitingForDownloadInformation.remove(id);

        LibraryIssue existingLibraryIssue = mIssues.get(id);
        if (existingLibraryIssue != null)
        {
            final LibraryIssue libraryIssue = existingLibraryIssue;
            mMainThreadExecutor.execute(() -> Maggio.getInstance().deleteLibraryIssue(libraryIssue));
            mIssues.remove(id);
        }
    }

    private void downloadNewIssue(
            final File issueDownloadDir, UUID id, String issueGuid, ContentValues issueValues
            )
    {
        // A failure to create the directory is logged but does not stop the issue from being
        // created there.
        if (!issueDownloadDir.mkdirs())
        {
            Log.warn("Could not create directory: " + issueDownloadDir);
        }

        LibraryIssue libraryIssue = Maggio.getInstance().createLibraryIssue(issueGuid, issueDownloadDir);

        onLibraryIssue(id, libraryIssue, issueValues);
    }

    /**
     * Binds the LibraryIssue to its task and installs the load delegate whose callbacks drive the
     * rest of the download. It then acts on the issue's state in order: already prepared means
     * ready, ready to prepare means prepare, and an idle issue is started, continued or has its
     * processing resumed. Any other state is reported as an opening error.
     */
    private void onLibraryIssue(
            final UUID id,
            final LibraryIssue libraryIssue,
            final ContentValues values
            )
    {
        Log.debug("onLibraryIssue: " + libraryIssue + ", values: " + values);

        // get the task
        final DownloadTask task = mTasks.get(id);
        // The lookup can come after a cancellation, because loading from disk completes
        // asynchronously. In that case the issue is not touched.
        if (task == null)
        {
            Log.warn("libraryIssue received but task already removed, issueUri: " + id);
            return;
        }

        // A cached issue is not replaced, so mIssues keeps the first object created or loaded for
        // an id.
        if (!mIssues.containsKey(id))
        {
            mIssues.put(id, libraryIssue);
        }
        task.mLibraryIssue = libraryIssue;

        // Here the guid is the UUID string, and the retry in libraryIssueLoadFailed passes it to
        // downloadNewIssue.
        String issueGuid = id.toString();
        final File issueDownloadDir = DataStorage.issueDownloadDir(mContext, mStorageLocation, issueGuid);

        libraryIssue.setLoadDelegate(new LoadDelegateSupport()
        {
            // Returns how downloaded data is decrypted. Without download info the data passes
            // through unchanged. Without an issue IV, the info's key is used directly with the IV
            // from getDataEncryptionIv. Otherwise the info's key is hex ciphertext that is first
            // decrypted with the configured key and the issue IV. Missing keys throw
            // IllegalStateException.
            @Override
            public DataProcessor dataProcessorForLibraryIssue(
                    LibraryIssue issue,
                    boolean forExeProcessing
                    )
            {
                DownloadInfo downloadInfo = task.downloadInfo;

                if (downloadInfo == null)
                {
                    return NoOpDataProcessor.INSTANCE;
                }

                String dataKey = downloadInfo.getDecryptKey();
                String dataIV = downloadInfo.getIv();

                // The literal text "null" is treated the same as an absent IV.
                if (TextUtils.isEmpty(dataIV) || dataIV.equals("null"))
                {
                    // No issue IV: the data key is used as is, with the configured data IV.
                    String d4Iv = getDataEncryptionIv(task.downloadInfo);
                    if (!TextUtils.isEmpty(d4Iv) && !d4Iv.equals("null"))
                    {
                        return CryptorDataProcessor.newAESNoPaddingDecryptor(d4Iv, dataKey);
                    }
                    else
                    {
                        throw new IllegalStateException("no dataEncryptionIV in who-am-i data");
                    }
                }
                else
                {
                    // The data key is itself encrypted: decrypt it with the configured key and the issue IV first.

                    if (TextUtils.isEmpty(dataKey) || TextUtils.isEmpty(dataIV))
                    {
                        throw new IllegalStateException("no encryption keys in issue data");
                    }

                    String d4Key = getDataEncryptionKey();
                    String d4Iv = getDataEncryptionIv(task.downloadInfo);
                    if (TextUtils.isEmpty(d4Iv) || TextUtils.isEmpty(d4Key))
                    {
                        throw new IllegalStateException("no encryption keys in who-am-i data");
                    }

                    // The hex key is turned into bytes and decrypted with the configured key and
                    // the issue IV. The plain bytes are then hex-encoded again to serve as the AES
                    // key below.
                    byte[] exeCryptoPassword = StringUtils.decryptBytes(
                            StringUtils.hexStringToByteArray(dataKey), d4Key, dataIV
                    );

                    return CryptorDataProcessor.newAESNoPaddingDecryptor(d4Iv, StringUtils.byteArrayToHexString(exeCryptoPassword));
                }
            }

            // Records the issue as on disk with the current time before preparation starts;
            // notifyIssueReady records the state again once preparation succeeds.
            @Override
            public void libraryIssueReadyForPresentationPreparation(LibraryIssue libraryIssue)
            {
                mOnDiskEditionsProvider.updateOnDiskStateForIssue(id, true, true, new Date());
                startPreparingForPresentation(task, id, libraryIssue);
            }

            // A FileNotFoundException cause triggers a fresh download and returns without an error
            // broadcast. An issue that is not done downloading, or has no load state, is
            // cancelled, with its data deleted unless the error is a DownloadErrorException. An
            // issue that is already downloaded is cancelled but kept. Every path except the first
            // ends with an ACTION_ERROR broadcast.
            @Override
            public void libraryIssueLoadFailed(LibraryIssue libraryIssue, Exception e)
            {
                if (e != null && e.getCause() instanceof FileNotFoundException)
                {
                    deleteIssueDirAndDownload(issueDownloadDir, id, issueGuid, values);
                    return;
                }
                else if (libraryIssue.getLoadState() != null && !libraryIssue.getLoadState().isDoneDownloading())
                {
                    Log.error("libraryIssueLoadFailed, not downloaded, deleting data, libraryIssue: " + libraryIssue + ", " + e);

                    // Delete the data if this was caused by anything but DownloadErrorException
                    boolean delete = !(e instanceof DownloadErrorException);
                    cancelDownload(id, delete, null);
                }
                else
                {
                    Log.warn("libraryIssueLoadFailed, already downloaded, ignoring error, libraryIssue: " + libraryIssue, e);
                    Exception cause = e;
                    if (cause == null)
                    {
                        // The cancel path below only reports failure when given a cause, so a null
                        // error is replaced here.
                        cause = new Exception("Issue already downloaded");
                    }

                    cancelDownload(id, false, cause);
                }

                notifyError(task, e);
            }

            @Override
            public void libraryIssueStartedDownload(LibraryIssue libraryIssue)
            {
                Log.debug("libraryIssueStartedDownload");
                mEventListener.onDownloadBegan(task.issueValues);
            }

            @Override
            public void libraryIssueDownloadCompleted(LibraryIssue libraryIssue)
            {
                notifyDownloadCompleted(id);
            }

            @Override
            public void libraryIssueDownloadProgressed(
                    LibraryIssue libraryIssue,
                    long bytesRead,
                    long bytesTotal
                    )
            {
                // Forwards every Maggio progress report; notifyDownloadProgressed decides whether
                // a broadcast is actually sent.
                notifyDownloadProgressed(
                        id, bytesRead, bytesTotal, libraryIssue.getLoadState().getCurrentDownloadSpeed(),
                        libraryIssue.isPreparedForPresentation()
                );
            }

            @Override
            public void libraryIssueFinishedProcessing(LibraryIssue issue)
            {
                mEventListener.onProcessingCompleted(task.issueValues);
            }

            @Override
            public void libraryIssueResumedDownload(LibraryIssue issue)
            {
                mEventListener.onDownloadResumed(task.issueValues);
            }
        });

        if (libraryIssue.isPreparedForPresentation())
        {
            Log.debug("onLibraryIssue: isPreparedForPresentation == true");
            notifyIssueReady(id, libraryIssue);
        }
        else if (libraryIssue.isReadyToBePreparedForPresentation())
        {
            Log.debug("onLibraryIssue: isReadyToBePreparedForPresentation");
            startPreparingForPresentation(task, id, libraryIssue);
        }
        else if (!libraryIssue.isLoading())
        {
            // This block is reached only for an issue that is not loading. An issue that is
            // already loading goes to the error branch below instead of being attached to.
            if (libraryIssue.isDownloadStartable())
            {
                startDownload(task);
            }
            else if (libraryIssue.isDownloadContinuable())
            {
                continueDownload(task);
            }
            else if (libraryIssue.isProcessingContinuable())
            {
                // Processing resumes with the stored data at once, without asking the info
                // provider first.
                libraryIssue.continueProcessing();
                mEventListener.onProcessingResumed(task.issueValues);
            }
            else
            {
                Log.error("no options to process libraryIssue: " + libraryIssue);
                handleIssueOpeningError(task);
            }
        }
        else
        {
            Log.error("onLibraryIssue: other state, libraryIssue: " + libraryIssue);
            handleIssueOpeningError(task);
        }
    }

    /**
     * A fresh start passes the download info's archive and metadata URLs to Maggio once the info
     * arrives.
     */
    private void startDownload(DownloadTask task)
    {
        download(task, false);
    }

    /**
     * Marks the issue as waiting and asks the provider for download info; is_available_free
     * defaults to false when the column is absent. A reply is ignored if the issue left the
     * waiting set or a different task now holds the id. Info that arrives is stored on the task,
     * then the transfer starts or continues. Missing info cancels and deletes the issue.
     * Entitlement errors then reach onIssueDownloadFailedWithNoEntitlements, and other errors
     * reach onDownloadProcessFinished.
     */
    private void download(final DownloadTask task, boolean continuing)
    {
        final ContentValues issueValues = task.issueValues;
        final LibraryIssue libraryIssue = task.mLibraryIssue;
        if (mDownloadInfoProvider != null)
        {
            final String guid = issueValues.getAsString("guid");
            final boolean isFreeIssue;
            if (issueValues.get("is_available_free") != null)
            {
                isFreeIssue = issueValues.getAsBoolean("is_available_free");
            }
            else
            {
                isFreeIssue = false;
            }

            mIssuesWaitingForDownloadInformation.add(task.issueId);
            mDownloadInfoProvider.downloadInfo(guid, isFreeIssue).subscribe((downloadInfo, e) ->
            {
                // The id is absent, or a newer task of the issue holds it, if the download was cancelled
                // or deleted meanwhile. The late reply is then dropped without starting anything.
                if (!mIssuesWaitingForDownloadInformation.contains(task.issueId) || mTasks.get(task.issueId) != task)
                {
                    return;
                }
                mIssuesWaitingForDownloadInformation.remove(task.issueId);

                if (downloadInfo != null)
                {
                    // The info is stored before the transfer starts so
                    // dataProcessorForLibraryIssue can find the keys when Maggio asks for them.
                    task.downloadInfo = downloadInfo;
                    if (continuing)
                    {
                        // Continuing passes no URLs; only a fresh start hands the info's URLs and
                        // versions to Maggio.
                        libraryIssue.continueDownload(null, null);
                    }
                    else
                    {
                        libraryIssue.startDownload(
                                downloadInfo.getArchiveUrl(),
                                downloadInfo.getMetadataUrl(),
                                downloadInfo.getArchiveVersion(),
                                downloadInfo.getMetadataVersion(),
                                downloadInfo.getVariantName(),
                                null,
                                null,
                                true
                        );
                    }
                }
                else
                {
                    Log.warn(e);
                    // Deletes the issue data and reports the error before the entitlement case is
                    // distinguished.
                    cancelDownload(task.issueId, true, e);
                    if (e instanceof DownloadInfoException.NoEntitlements ||
                            e instanceof DownloadInfoException.InvalidEntitlements ||
                            e instanceof DownloadInfoException.EntitlementsExpired)
                    {
                        DownloadCallbacks listener = task.listener.get();
                        if (listener != null)
                        {
                            Log.debug("notifying onIssueDownloadFailedWithNoEntitlements");
                            listener.onIssueDownloadFailedWithNoEntitlements(task.issueId);
                        }
                        else
                        {
                            Log.warn("not notifying about issue ready, listener already released");
                        }
                    }
                    else
                    {
                        onDownloadProcessFinished(task, false, e);
                    }
                }
            });
        }
        else
        {
            Log.error("download info provider not set!");
            cancelDownload(task.issueId, true, new Exception("Download info provider has not been set"));
        }
    }

    /**
     * Continuing still fetches download info first, because the data processor needs the keys it
     * carries.
     */
    private void continueDownload(DownloadTask task)
    {
        download(task, true);
    }

    /**
     * Sets the configured zoom limit and starts Maggio's presentation preparation. Success leads
     * to notifyIssueReady; failure reports to ErrorHandler, broadcasts the error and cancels with
     * deletion.
     */
    private void startPreparingForPresentation(
            final DownloadTask task,
            final UUID id,
            final LibraryIssue libraryIssue
            )
    {
        Log.verbose("startPreparingForPresentation, uri: " + id);

        libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());
        libraryIssue.startPreparingForPresentation(new LibraryIssue.PreparationListener()
        {
            @Override
            public void onLibraryIssuePrepared(LibraryIssue libraryIssue)
            {
                notifyIssueReady(id, libraryIssue);
            }

            @Override
            public void onLibraryIssuePreparationFailed(LibraryIssue libraryIssue, Exception e)
            {
                mErrorHandler.onIssuePreparationFailed("libraryIssue: " + libraryIssue, e);
                notifyError(task, e);
                cancelDownload(id, true, e);
            }
        });
    }

    private String getDataEncryptionKey()
    {
        return mConfigProvider.dataEncryptionKey();
    }

    // Returns the configured data IV if there is no data IV in the download info
    private String getDataEncryptionIv(DownloadInfo downloadInfo)
    {
        // Prefer the IV from the download info if it exists, otherwise return the configured one
        String dataIv = downloadInfo.getDataIv();
        // TextUtils.isEmpty also covers null. An IV given as the text "null" is returned unchanged
        // and is checked by the caller.
        if (TextUtils.isEmpty(dataIv))
        {
            dataIv = mConfigProvider.dataEncryptionIv();
        }
        return dataIv;
    }

    private void writeEventDownloadCompleted(@NonNull DownloadTask task)
    {
        // The duration runs from task construction, so it includes the wait for download info and
        // any reload from disk.
        long durationInMs = System.currentTimeMillis() - task.startMillis;
        mEventListener.onDownloadCompleted(task.issueValues, durationInMs);
    }

    private void writeEventIssueReady(@NonNull ContentValues issueData)
    {
        mEventListener.onDownloadedIssueIsReadyToRead(issueData);
    }

    private void notifyDownloadStarting(@NonNull UUID id)
    {
        Log.debug("");

        // Progress -1: the download has started but no progress is known yet.
        final Intent intent =
                new Intent(IssueDownloader.ACTION_DOWNLOAD_STARTING).putExtra(EXTRA_UUID, id.toString()
                ).putExtra(IssueDownloader.EXTRA_PROGRESS, IssueDownloader.NO_PROGRESS);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Finishes a successful download. It records the ready event and the on-disk state and
     * broadcasts ACTION_ISSUE_READY. The listener then gets a reading intent through onIssueReady
     * and onDownloadProcessFinished with false and no throwable. With no task only a warning is
     * logged.
     */
    private void notifyIssueReady(@NonNull final UUID id, @NonNull final LibraryIssue libraryIssue)
    {
        Log.debug("notifyIssueReady for " + id);

        mLastNotificationPostDates.remove(id);
        DownloadTask task = mTasks.get(id);

        if (task != null)
        {
            writeEventIssueReady(task.issueValues);

            // The zoom limit is applied again here, because this path is also reached directly
            // from onLibraryIssue for issues that were prepared earlier.
            libraryIssue.setCustomMaximumZoomFactor(mConfigProvider.issueMaxZoomFactor());
            mOnDiskEditionsProvider.updateOnDiskStateForIssue(id, true, true, new Date());

            Log.debug("sending issue ready broadcast");
            Intent intent = new Intent(ACTION_ISSUE_READY).putExtra(EXTRA_UUID, task.issueId.toString());
            mBroadcastManager.sendBroadcast(intent);

            // The task is removed before the listener is called, so a listener that opens the
            // ready issue (LibraryActivity.downloadOrOpenIssue) finds no download to cancel.
            mTasks.remove(id);

            DownloadCallbacks listener = task.listener.get();
            if (listener != null)
            {
                Log.debug("notifying onIssueReady ");
                listener.onIssueReady(id, libraryIssue.intentForReadingActivity(mContext, mAnalyticsListener));

                Log.debug("notifying onDownloadProcessFinished");
                listener.onDownloadProcessFinished(id, false, null);
            }
            else
            {
                Log.warn("not notifying about issue ready, listener already released");
            }
        }
        else
        {
            Log.warn("there was no task for uri: " + id);
        }

    }

    /**
     * Formats bytes per second, with Locale.US keeping a dot as the decimal separator. For
     * 3,000,000 B/s: 3,000,000 / 1024 = 2929.7 kB, which is above 1024, and 2929.7 / 1024 = 2.86,
     * giving "2.9 MB/s". For 500,000 B/s: 488.3 kB gives "488 kB/s". Zero or negative speeds give
     * "".
     */
    private static String getDownloadSpeedString(double currentDownloadSpeedBytesPerSecond)
    {
        String downloadSpeedString = "";
        if (currentDownloadSpeedBytesPerSecond > 0)
        {
            // Attempt to format download speed reasonably as kB/s or MB/s
            double speedKb = currentDownloadSpeedBytesPerSecond / 1024.0;
            if (speedKb > 1024.0)
            {
                downloadSpeedString += String.format(Locale.US, "%.1f", speedKb / 1024.0) + " MB/s";
            }
            else
            {
                downloadSpeedString += String.format(Locale.US, "%.0f", speedKb) + " kB/s";
            }
        }
        return downloadSpeedString;
    }

    /**
     * Updates for an issue without a task are dropped. Otherwise at most one broadcast per 250 ms
     * is posted per issue. The first update always goes out because a missing time counts as 0.
     * For example, with a post at t, updates at t+100 and t+200 are dropped and the one at t+260
     * is posted.
     */
    private void notifyDownloadProgressed(UUID id, long bytesRead, long bytesTotal, double currentDownloadSpeed,
                                          boolean preparedForPresentation)
    {
        final DownloadTask task = mTasks.get(id);
        if (task == null)
        {
            return;
        }

        final boolean expectedBytesKnown = bytesTotal > 0;
        final long lastPostDate = mLastNotificationPostDates.containsKey(id) ? mLastNotificationPostDates.get(id) : 0;
        final long currentDate = System.currentTimeMillis();

        final boolean shouldPost = currentDate - lastPostDate >= 250;

        if (shouldPost)
        {
            postDownloadProgressBroadcast(
                    id, bytesRead, bytesTotal, currentDownloadSpeed, preparedForPresentation,
                    expectedBytesKnown
            );

            mLastNotificationPostDates.put(id, currentDate);
        }
    }

    /**
     * The byte counts arrive as floats, so the extras are float values and receivers must read
     * them with getFloatExtra. The percentage is truncated: 512 of 2048 bytes gives 0.25 * 100 =
     * 25.
     */
    private void postDownloadProgressBroadcast(
            UUID id,
            float bytesRead,
            float bytesTotal,
            double currentDownloadSpeed,
            boolean preparedForPresentation,
            boolean expectedBytesKnown
            )
    {
        Log.verbose("");

        final int progress;
        if (expectedBytesKnown)
        {
            // The float division avoids the integer truncation to 0 that long division would give
            // for any partial download.
            progress = (int) (bytesRead / bytesTotal * 100f);
        }
        else
        {
            progress = NO_PROGRESS;
        }

        final Intent intent =
                new Intent(IssueDownloader.ACTION_DOWNLOAD_PROGRESS_CHANGE).putExtra(IssueDownloader.EXTRA_PROGRESS,
                        progress
                );
        intent.putExtra(IssueDownloader.EXTRA_PROGRESS_DOWNLOADED_BYTES, bytesRead);
        intent.putExtra(IssueDownloader.EXTRA_PROGRESS_EXPECTED_BYTES, bytesTotal);
        intent.putExtra(IssueDownloader.EXTRA_UUID, id.toString());
        intent.putExtra(IssueDownloader.EXTRA_DOWNLOAD_SPEED_STRING, getDownloadSpeedString(currentDownloadSpeed));
        intent.putExtra(IssueDownloader.EXTRA_PREPARED_FOR_PRESENTATION, preparedForPresentation);
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Writes the completion event with its duration and broadcasts ACTION_DOWNLOAD_COMPLETED. It
     * relies on the task still being in mTasks when Maggio reports completion.
     */
    private void notifyDownloadCompleted(UUID id)
    {
        Log.debug("download completed for: " + id);

        DownloadTask task = mTasks.get(id);

        writeEventDownloadCompleted(task);

        Intent intent = new Intent(ACTION_DOWNLOAD_COMPLETED).putExtra(EXTRA_UUID, task.issueId.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    private void notifyDownloadError(UUID id)
    {
        Log.debug("");
        Intent intent = new Intent(ACTION_ERROR).putExtra(EXTRA_UUID, id.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error with no exception text and cancels the LibraryIssue without going
     * through the full cancellation path.
     */
    private void handleIssueOpeningError(DownloadTask task)
    {
        notifyError(task, (Exception) null);
        cancelDownload(task);
    }

    /**
     * The broadcast message stays empty unless debug mode is on and an exception is present, in
     * which case it becomes " (" plus the exception's toString() plus ")".
     */
    private void notifyError(final DownloadTask task, final Exception e)
    {
        String errorDescription = "";
        if (mConfigProvider.isDebug() && e != null)
        {
            errorDescription = " (" + e.toString() + ")";
        }
        notifyError(task, errorDescription);
    }

    private void notifyError(DownloadTask task, String errorDescription)
    {
        Log.debug("");

        Intent intent = new Intent(ACTION_ERROR).putExtra(EXTRA_MESSAGE, errorDescription
        ).putExtra(EXTRA_UUID, task.issueId.toString());

        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An exception from cancel() is logged and swallowed, so the callers' cleanup after this call,
     * such as removing the task, still runs.
     */
    private static void cancelDownload(DownloadTask task)
    {
        LibraryIssue li = task.mLibraryIssue;
        if (li != null)
        {
            try
            {
                li.cancel();
            }
            catch (Exception e)
            {
                Log.error("unexpected error while cancelling LibraryIssue", e);
            }
        }
    }

    private void notifyDownloadPaused(UUID id)
    {
        Log.debug("");

        Intent intent = new Intent(ACTION_PAUSE).putExtra(EXTRA_UUID, id.toString());
        mBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null task, as from a cancel with no task, is ignored. Success is boxed, and each caller
     * decides what the flag means for its path.
     */
    private void onDownloadProcessFinished(final DownloadTask task, Boolean success, Throwable t)
    {
        if (task == null)
        {
            return;
        }

        DownloadCallbacks listener = task.listener.get();
        if (listener != null)
        {
            Log.debug("notifying onDownloadProcessFinished");
            listener.onDownloadProcessFinished(task.issueId, success, t);
        }
        else
        {
            Log.warn("not notifying about issue ready, listener already released");
        }
    }
}
