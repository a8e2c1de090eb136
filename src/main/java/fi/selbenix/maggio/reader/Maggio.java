/*
 * Central entry point of the reader. It is a process-wide singleton that must be built with
 * configureInstance on the main thread before getInstance is used. It owns the ad manager, image
 * caches, rule engine, loading factory, render queue and a single-thread file-system executor.
 * Issues are either created directly or loaded off the main thread: their metadata is read on that
 * executor and the result is posted back through the main looper to a listener. A rendering
 * lifecycle, when one is created for an issue, is registered with the shared rule engine, and
 * presentation infos for open issue views are kept in a map keyed by random UUID strings.
 */
package fi.selbenix.maggio.reader;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import fi.selbenix.ads.AdManager;
import fi.selbenix.ads.KeyValueStore;
import fi.selbenix.ads.NormalClock;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.UrlDownloadFactory;
import fi.selbenix.common.urldownload.URLDownloadQueue;
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway;
import fi.selbenix.maggio.reader.cache.ImageCache;
import fi.selbenix.maggio.reader.cache.ImageCacheManager;
import fi.selbenix.maggio.reader.loading.Factory;
import fi.selbenix.maggio.reader.model.Issue;
import fi.selbenix.maggio.reader.model.view.DisplayEnvironment;
import fi.selbenix.maggio.reader.model.view.IssueViewModel;
import fi.selbenix.maggio.reader.rendering.ImageRenderQueue;
import fi.selbenix.maggio.reader.rendering.IssueRenderingLifecycle;
import fi.selbenix.maggio.reader.rendering.RuleEngine;
import fi.selbenix.maggio.reader.util.DisplayResolution;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * It is not allowed to instantiate directly. It is only accessible through the
 * singleton instance. The instance has to be configured first.
 */
public class Maggio {
    public static final String MAGGIO_READER_ISSUE_PRESENTATION_IDENTIFIER_KEY = "MaggioReaderIssuePresentationIdentifier";
    public static final String ANALYTICS_PRODUCT_TAG = "ProductTag";

    public static final String KEY_SPREAD_SELECTION_COLOR = "MaggioSpreadSelectionColor";
    public static final String KEY_LAST_PAGE_INDEX = "lastPageIndex.";

    private AdManager mAdManager;
    private ImageCacheManager mImageCacheManager;
    private RuleEngine mRuleEngine;
    private Factory mFactory;
    private ImageRenderQueue mImageRenderQueue;
    private Executor mFileSystemExecutor;
    /**
     * Keyed by the identifiers issued in insertNewPresentationInfo; an entry stays until
     * deletePresentationInfo removes it, so forgetting that call keeps the info and its listeners
     * alive.
     */
    private HashMap<String, IssuePresentationInfo> mIssuePresentationInfoMap;
    /**
     * Both flags are copied into a LibraryIssue only when it is constructed, so changing them
     * later affects only issues created afterwards, not ones already built or loading.
     */
    private boolean mDisablePreplacedAds = false;
    private boolean mEnableCrosswords = false;
    private BookmarksGateway mBookmarksGateway;

    /**
     * Static, so it is shared by every configuration of the singleton and is not cleared by
     * invalidateInstance; it is built lazily by getGlobalKeyValueStore and needs no configured
     * instance.
     */
    private static KeyValueStore mKeyValueStore;

    /**
     * Reached only from configureInstance; it fails fast with IllegalStateException when the
     * INTERNET or ACCESS_NETWORK_STATE permission is missing, before any collaborator is created
     * or any static configuration is set.
     */
    private Maggio(AdManager adManager, Executor fileSystemExecutor, Display display, Context context, UrlDownloadFactory urlDownloadFactory) {
        System.out.println("Maggio version 202305055");

        // Construction has to run on the main thread; the same check also guards the listener
        // callbacks that loadLibraryIssue and loadIssueMeta post back to the main looper.
        Assertions.assertMainThread();
        if (context.checkCallingOrSelfPermission("android.permission.INTERNET") != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("Maggio requires permission 'android.permission.INTERNET'.");
        if (context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED)
            throw new IllegalStateException("Maggio requires permission 'android.permission.ACCESS_NETWORK_STATE'.");

        long maxMemory = Runtime.getRuntime().maxMemory();
        // maxMemory is the heap ceiling in bytes, and dividing twice by 1024 truncates to whole
        // megabytes, so 268435455 bytes gives 255 MB while 268435456 gives exactly 256.
        long totalRuntimeMemoryMB = maxMemory / 1024 / 1024;
        DisplayResolution displayResolution = new DisplayResolution(display, context);

        int portraitScreenWidth = displayResolution.portraitScreenWidth;
        int portraitScreenHeight = displayResolution.portraitScreenHeight;
        int landscapeScreenWidth = displayResolution.landscapeScreenWidth;
        int landscapeScreenHeight = displayResolution.landscapeScreenHeight;
        int dpi = Helpers.getDeviceDpi(context);

        // The flag is true only below 256 MB, so the 255 MB example above sets it and the 256 MB
        // one does not.
        MaggioGlobals.CANVAS.setDeviceInfo(totalRuntimeMemoryMB < 256, displayResolution);

        // Issue receives the display environment through a static call, with sizes for both
        // orientations, the heap ceiling in raw bytes rather than megabytes and the dpi, so it is
        // set here before any issue can be created through this instance.
        Issue.configure(new DisplayEnvironment(portraitScreenWidth, portraitScreenHeight, landscapeScreenWidth, landscapeScreenHeight, maxMemory, dpi));

        mAdManager = adManager;
        mAdManager.setUsesSlotAds();
        mFileSystemExecutor = fileSystemExecutor;
        // The manager is created with 2, and caches are then set up under ids 1 and 2 with factors
        // 0.5 and 0.3; getImageCache looks caches up by these same ids.
        mImageCacheManager = new ImageCacheManager(2);
        mImageCacheManager.setUpCache(1, 0.5f);
        mImageCacheManager.setUpCache(2, 0.3f);
        mRuleEngine = new RuleEngine();
        // The download queue is handed only to the factory, and the factory and the render queue
        // share the one rule engine that issue lifecycles are registered with.
        URLDownloadQueue urlDownloadQueue = new URLDownloadQueue("fi.selbenix.Maggio.downloadQueue", context, urlDownloadFactory);
        mFactory = new Factory(mRuleEngine, mAdManager, urlDownloadQueue, fileSystemExecutor);
        mImageRenderQueue = new ImageRenderQueue(mRuleEngine);
        mIssuePresentationInfoMap = new HashMap<>();
    }

    private static Maggio INSTANCE;

    /**
     * Builds the singleton once; a second call throws until invalidateInstance clears it. The
     * file-system executor is single-threaded, so metadata loads and other file work submitted
     * through it run one at a time, in submission order.
     */
    public static void configureInstance(AdManager adManager, Display display, Context context) {
        if (INSTANCE != null)
            throw new IllegalStateException("Instance already configured");

        ExecutorService fileSystemExecutor = Executors.newSingleThreadExecutor();
        // The ad manager also supplies the networking object that serves as the URL download
        // factory for the issue download queue.
        IAppdataNetworking urlDownloadFactory = AdsPrivateApi.getAppdataNetworking(adManager);

        INSTANCE = new Maggio(adManager, fileSystemExecutor, display, context, urlDownloadFactory);
    }

    /**
     * Lazily creates one store backed by maggio-globalparameters.json in the app cache directory,
     * with its own single-thread executor; being synchronized, concurrent first calls still create
     * only one store.
     */
    public static synchronized KeyValueStore getGlobalKeyValueStore(Context context) {
        if (mKeyValueStore == null) {
            File globalParametersStoreFile = getGlobalParametersStoreFile(context);
            mKeyValueStore = new KeyValueStore(globalParametersStoreFile, Executors.newSingleThreadExecutor(), new NormalClock());
        }
        return mKeyValueStore;
    }

    /**
     * Throws rather than returning null, so code that may run before configuration should check
     * isInstanceConfigured first.
     */
    public static Maggio getInstance() {
        if (INSTANCE == null)
            throw new IllegalStateException("Instance not configured");
        return INSTANCE;
    }

    /**
     * @param id                A backend specific id to identifiy the issue
     * @param rootDirectoryPath Directory containing the issue data.
     * @deprecated use <code>loadLibraryIssue()</code>
     */
    @Deprecated
    public IssueMeta createIssueMeta(String id, File rootDirectoryPath) {
        // Unlike the LibraryIssue paths, no rendering lifecycle is created or registered with the
        // rule engine for an IssueMeta.
        return new IssueMeta(id, rootDirectoryPath, mAdManager, mFactory, mFileSystemExecutor);
    }

    /**
     * Create a new LibraryIssue object with data
     *
     * @param IssueID           A backend specific id to identifiy the issue
     * @param basePath The root directory containing all the issue data.
     */
    public LibraryIssue createLibraryIssue(String IssueID, File basePath) {
        if (IssueID.length() == 0)
            throw new IllegalArgumentException("IssueID must not be null or empty");
        // create may return null, and only a non-null lifecycle is registered; deleteLibraryIssue
        // later unregisters it through the issue's listener.
        IssueRenderingLifecycle lifecycle = IssueRenderingLifecycle.create(IssueID);
        if (lifecycle != null)
            mRuleEngine.addRenderingLifecycleListener(lifecycle);
        return new LibraryIssue(IssueID, basePath, mAdManager, mFactory, mFileSystemExecutor, lifecycle, mDisablePreplacedAds, mEnableCrosswords);
    }

    /**
     * Destroy the LibraryIssue object, stopping all memory, disk and network activity associated with this object.
     * Caches should be left to remove themselves naturally.
     *
     * @param libraryIssue the issue to be deleted and destroyed
     */
    public void deleteLibraryIssue(LibraryIssue libraryIssue) {
        libraryIssue.willBeDeleted();
        // The base path is captured before invalidate so the directory can still be removed once
        // the issue object has been torn down.
        File basePath = libraryIssue.getBasePath();
        libraryIssue.invalidate();

        // Unregistering mirrors the registration done in createLibraryIssue and loadLibraryIssue;
        // a null listener means nothing was registered for this issue.
        IssueRenderingLifecycle lifecycle = (IssueRenderingLifecycle) libraryIssue.getCommonBitmapManagerInfoLoadListener();
        if (lifecycle != null)
            mRuleEngine.removeRenderingLifecycleListener(lifecycle);

        // A null base path skips deleting anything on disk.
        if (basePath != null) {
            Helpers.deleteDirectory(basePath);
        }
    }

    /**
     * Removes and destroys the native presentation info. This must always be called after the end use of the issue view
     * defined by <code>presentationIdentifier</code>. From this moment on the <code>presentationIdentifier</code>
     * will be invalid and any access to the native <code>IssuePresentationInfo</code> will fail.
     *
     * @param presentationIdentifier the issue presentation identifier as returned from <code>insertNewPresentationInfo</code>
     */
    public void deletePresentationInfo(String presentationIdentifier) {
        // An unknown identifier is ignored; a found entry has its client analytics listeners
        // cleared, so its facade stops forwarding events even if a view still holds it.
        IssuePresentationInfo info = mIssuePresentationInfoMap.remove(presentationIdentifier);
        if (info != null) {
            info.removeAnalyticsListeners();
        }
    }

    /**
     * Looks up the presentation info for the given presentation identifier. If the presentation is not found,
     * an error is logged and null is returned.
     *
     * @param presentationIdentifier the issue presentation identifier as returned from <code>insertNewPresentationInfo</code>
     * @return the <code>IssuePresentationInfo</code>or null
     */
    public IssuePresentationInfo getPresentationInfo(String presentationIdentifier) {
        IssuePresentationInfo result = mIssuePresentationInfoMap.get(presentationIdentifier);
        if (result == null) {
            Log.error("No IssuePresentationInfo for identifier '" + presentationIdentifier + "'.");
        }
        return result;
    }

    /**
     * Adds the presentation object and creates an ID for the presentation with UUID v4
     *
     * @param presentationInfo the presentation info to be added
     * @return the newly allocated presentation info identifier
     */
    public String insertNewPresentationInfo(IssuePresentationInfo presentationInfo) {
        // An info can be registered only once, since a second insert would see the identifier set
        // by the first and throw.
        if (presentationInfo.getIdentifier() != null)
            throw new IllegalArgumentException("Presentation info already has identifier");
        // A fresh random UUID string of 36 characters with hyphens is both stored on the info and
        // used as the map key, so getPresentationInfo and deletePresentationInfo find the entry by
        // the returned value.
        String identifier = UUID.randomUUID().toString();
        presentationInfo.setIdentifier(identifier);
        mIssuePresentationInfoMap.put(identifier, presentationInfo);
        return identifier;
    }

    private static File getGlobalParametersStoreFile(Context context) {
        return new File(context.getCacheDir(), "maggio-globalparameters.json");
    }

    /**
     * Only drops the reference: the executor, caches and static key-value store are left as they
     * are, and configureInstance may then be called again to build a new instance.
     */
    public static void invalidateInstance() {
        INSTANCE = null;
    }

    public static boolean isInstanceConfigured() {
        return INSTANCE != null;
    }

    /**
     * Callbacks arrive on the main thread via a main-looper post; on failure the issue has already
     * been cancelled and invalidated, and only its id and path are passed on.
     */
    public interface LibraryIssueAdditionListener {
        void onLoadedLibraryIssue(Maggio maggio, LibraryIssue issue, File basePath);

        void onFailedLoadingLibraryIssue(Maggio maggio, String IssueID, File basePath, Exception e);
    }

    /** @deprecated Use <code>LibraryIssueAdditionListener</code> instead. */
    @Deprecated
    public interface IssueMetaAdditionListener {
        void onLoadedIssueMeta(Maggio maggio, IssueMeta meta, File basePath);

        void onFailedLoadingIssueMeta(Maggio maggio, String IssueID, File basePath, Exception e);
    }

    public AdManager getAdManager() {
        return mAdManager;
    }

    /**
     * Returns whatever the manager holds for the id; ids 1 and 2 are the ones set up in the
     * constructor.
     */
    public ImageCache getImageCache(int imageCacheType) {
        return mImageCacheManager.getCache(imageCacheType);
    }

    public ImageRenderQueue getImageRenderQueue() {
        return mImageRenderQueue;
    }

    /**
     * Builds the issue and reads its metadata on the file-system executor, then switches to the
     * main thread to register the lifecycle and report. loadMetadata returns a failure as an
     * Exception rather than throwing it, so a null result means success.
     */
    public void loadLibraryIssue(String IssueID, File basePath, LibraryIssueAdditionListener listener) {
        mFileSystemExecutor.execute(() -> {
            IssueRenderingLifecycle lifecycle = IssueRenderingLifecycle.create(IssueID);
            LibraryIssue issue = new LibraryIssue(IssueID, basePath, mAdManager, mFactory, mFileSystemExecutor, lifecycle, mDisablePreplacedAds, mEnableCrosswords);
            Exception exception = issue.loadMetadata();
            new Handler(Looper.getMainLooper()).post(() -> {
                Assertions.assertMainThread();

                // Registration happens on the main thread, before the outcome is checked, as in
                // createLibraryIssue.
                if (lifecycle != null)
                    mRuleEngine.addRenderingLifecycleListener(lifecycle);
                if (exception == null)
                    listener.onLoadedLibraryIssue(this, issue, basePath);
                else {
                    // The failed issue is cancelled, marked for deletion and invalidated,
                    // following the same first steps as deleteLibraryIssue, but its base directory
                    // on disk is not deleted.
                    issue.cancel();
                    issue.willBeDeleted();
                    issue.invalidate();
                    listener.onFailedLoadingLibraryIssue(this, IssueID, basePath, exception);
                }
            });
        });
    }

    /**
     * @param IssueID  unique ID for the issue
     * @param basePath place where the meta data files exist
     * @param listener callback for listening the result
     * @deprecated Use <code>loadLibraryIssue(String, File, LibraryIssueAdditionListener)</code> instead.
     */
    @Deprecated
    public void loadIssueMeta(String IssueID, File basePath, IssueMetaAdditionListener listener) {
        // Same off-main-thread load and main-thread report as loadLibraryIssue, but without any
        // rendering lifecycle.
        mFileSystemExecutor.execute(() -> {
            IssueMeta meta = new IssueMeta(IssueID, basePath, mAdManager, mFactory, mFileSystemExecutor);
            Exception exception = meta.loadMetadata();
            new Handler(Looper.getMainLooper()).post(() -> {
                Assertions.assertMainThread();
                if (exception == null)
                    listener.onLoadedIssueMeta(this, meta, basePath);
                else {
                    meta.cancel();
                    meta.willBeDeleted();
                    meta.invalidate();
                    listener.onFailedLoadingIssueMeta(this, IssueID, basePath, exception);
                }
            });
        });
    }

    public RuleEngine getRuleEngine() {
        return mRuleEngine;
    }

    public ImageCacheManager getImageCacheManager() {
        return mImageCacheManager;
    }

    /**
     * Per-view state for one open issue: the view model, an optional product tag, the identifier
     * assigned on insertion and the client analytics listeners that events are forwarded to.
     */
    public static class IssuePresentationInfo {
        private final IssueViewModel mIssue;
        private String mProductTag;
        private String mIdentifier;
        private final List<AnalyticsListener> mClientAnalyticsListeners = new ArrayList<>();
        private final AnalyticsListener.AnalyticsInfo mAnalyticsInfo;
        private AnalyticsListener mAnalyticsListenerFacade;

        public IssuePresentationInfo(IssueViewModel issue) {
            mIssue = issue;

            // Each getter reads the view model or tag at call time, so a product tag set after
            // construction is still reported to listeners.
            mAnalyticsInfo = new AnalyticsListener.AnalyticsInfo() {
                @Override
                public String getIssueID() {
                    return mIssue.getID();
                }

                @Override
                public String getIssueTitle() {
                    return mIssue.getTitle();
                }

                @Override
                public String getProduct() {
                    return mIssue.getProduct();
                }

                @Override
                public String getProductName() {
                    return mIssue.getProductName();
                }

                @Override
                public String getProductTag() {
                    return mProductTag;
                }

                @Override
                public Date getPublishDate() {
                    return mIssue.getPublishDate();
                }
            };
        }

        /**
         * Built on first call and reused, so every caller gets the same facade; it reads the
         * client list at event time, so listeners added later still receive events and none do
         * after removeAnalyticsListeners.
         */
        public AnalyticsListener getAnalyticsListener() {
            if (mAnalyticsListenerFacade == null) {
                mAnalyticsListenerFacade = new AnalyticsListener() {
                    @Override
                    public void onLinkClicked(AnalyticsInfo info, String label, String action) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            // The info passed in by the caller is replaced by this presentation's
                            // own AnalyticsInfo before forwarding to each client.
                            client.onLinkClicked(mAnalyticsInfo, label, action);
                        }
                    }

                    @Override
                    public void onRotated(AnalyticsInfo info, String orientation) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onRotated(mAnalyticsInfo, orientation);
                        }
                    }

                    @Override
                    public void onNavigatedToPage(Activity activity, AnalyticsInfo info, int pageIndex, int pageTagNumber, int spreadColor,
                                                  String label, String action, String navigationMethod, String sectionLabel,
                                                  String sectionAction, String sectionNavigationMethod) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onNavigatedToPage(activity, mAnalyticsInfo, pageIndex, pageTagNumber, spreadColor, label,
                                    action, navigationMethod, sectionLabel, sectionAction, sectionNavigationMethod);
                        }
                    }

                    @Override
                    public void onDidStartFillingCrossword(AnalyticsInfo info, int crosswordIndex, int pageIndex,
                                                           String solvinType, String label, String action, String name) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onDidStartFillingCrossword(mAnalyticsInfo, crosswordIndex, pageIndex,
                                    solvinType, label, action, name);
                        }
                    }

                    @Override
                    public void onNavigatedToThumbnailGrid(AnalyticsInfo info, String label, String action) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onNavigatedToThumbnailGrid(mAnalyticsInfo, label, action);
                        }
                    }

                    @Override
                    public void onOpenedTOC(AnalyticsInfo info, String label) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onOpenedTOC(info, label);
                        }
                    }

                    @Override
                    public void onClosedTOC(AnalyticsInfo info, String label) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onClosedTOC(info, label);
                        }
                    }

                    @Override
                    public void onIssueReadingActivityDestroy(AnalyticsInfo info) {
                        for (AnalyticsListener client : mClientAnalyticsListeners) {
                            client.onIssueReadingActivityDestroy(mAnalyticsInfo);
                        }
                    }
                };
            }

            return mAnalyticsListenerFacade;
        }

        public void addAnalyticsListener(AnalyticsListener listener) {
            // Duplicates are kept, so a listener added twice is called twice for each event.
            mClientAnalyticsListeners.add(listener);
        }

        public String getIdentifier() {
            return mIdentifier;
        }

        public IssueViewModel getIssue() {
            return mIssue;
        }

        public String getProductTag() {
            return mProductTag;
        }

        public void removeAnalyticsListeners() {
            mClientAnalyticsListeners.clear();
        }

        public void setIdentifier(String identifier) {
            // Normally set only by insertNewPresentationInfo; setting it anywhere else makes a
            // later insert throw.
            mIdentifier = identifier;
        }

        public void setProductTag(String productTag) {
            mProductTag = productTag;
        }
    }

    public void setBookmarksGateway(BookmarksGateway bookmarksGateway) {
        // The gateway is only stored and handed back; nothing in this class calls it.
        mBookmarksGateway = bookmarksGateway;
    }

    public BookmarksGateway getBookmarksGateway() {
        return mBookmarksGateway;
    }

    public void setDisablePreplacedAds(boolean disablePreplacedAds) {
        mDisablePreplacedAds = disablePreplacedAds;
    }

    public void setEnableCrosswords(boolean crosswords) {
        mEnableCrosswords = crosswords;
    }
}
