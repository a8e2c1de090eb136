/*
 * Ties together per-app ad storage, networking, slot ads and analytics for one app id. The
 * constructor derives the data directory and starts building the event store on the single
 * background executor, then hands it to the main executor, where work queued in mEventStoreWaiters
 * runs once it is open. Ad downloads are tracked in mAdDownloads by ad directory; on success the
 * ad is marked on disk and added to the mLoadedAds cache before persistent listeners hear of it.
 * Going to background triggers uploads, coming to foreground triggers MRAID and slot ad refreshes,
 * and invalidate stops all of these.
 */
package fi.selbenix.ads;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.AdLoading;
import fi.selbenix.ads.interfaces.AdManagerListening;
import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.ads.interfaces.SlotAds;
import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.StorageOption;
import fi.selbenix.common.UiThreadExecutor;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.richiefetch.Fetch;
import fi.selbenix.richiefetch.download.Download;

import java.io.File;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ads of one app id: user token, analytics events, the MRAID script, slot ads and the ad files
 * on disk. It talks to the ad backend whose base URL is the string resource "richieads_endpoint":
 * <ul>
 * <li>GET usertoken?app_id=ID answers {"token": "..."};</li>
 * <li>GET apps/ID/android/adselector.js is the slot ad selector script (with ETag);</li>
 * <li>GET android/mraid/TYPE.mraid.js is the MRAID script (TYPE "editions" or "app");</li>
 * <li>POST apps/ID/events takes {"events": [...]} (any 2xx means stored);</li>
 * <li>an ad's files come from the manifest URL the selector lists for it.</li>
 * </ul>
 * Use it on the main thread. The app reaches create, getAppdataNetworking, getMraidFile,
 * getUserToken, invalidate and isDownloadingSlotAds by reflection.
 */
public class AdManager implements AdManagerInternal, AdManagerListening, SlotAds, AdLoading {

    /**
     * Told how a started ad load ends: onLoaded after the ad is marked complete on disk,
     * onLoadFailed when the download fails, cannot start or cannot be marked. Cancelled loads
     * report nothing.
     */
    public interface PersistentListener {
        void onLoadFailed(@NonNull String adId, @NonNull File container);

        void onLoaded(@NonNull String adId, @NonNull File container);
    }

    /**
     * Called when the slot ad manager reports all ads complete; listeners are then dropped, so
     * each registration fires at most once.
     */
    public interface SlotListener {
        void onSlotAdsComplete();
    }

    static final String ENDPOINT_RESOURCE_NAME = "richieads_endpoint";
    /**
     * Goes into the MRAID script file name prefix, together with the MRAID type.
     */
    private static final String SDK_VERSION = "202305055";

    private final Application mApplication;
    private final String mAppIdentifier;
    private final IAppdataNetworking mAppdataNetworking;
    @Nullable private final String mBaseUrl;
    private final File mDataDir;
    /**
     * A single thread, so work queued here runs in submission order: building the store, marker
     * writes, database closing and container deletion.
     */
    private final Executor mBackgroundExecutor = Executors.newSingleThreadExecutor();
    private final Executor mMainExecutor = UiThreadExecutor.INSTANCE;
    private final KeyValueStore mGlobalParameters;
    private final MraidFiles mMraidFiles;
    @Nullable private final MraidManager mMraidManager;
    private final Fetch mFetch;
    private final ApplicationLifecycle mApplicationLifecycle;
    /**
     * Copy-on-write, so each loop over it sees a stable snapshot even if a listener is added
     * meanwhile.
     */
    private final List<PersistentListener> mPersistentListeners = new CopyOnWriteArrayList<>();
    /**
     * onAllAdsComplete copies and clears it before calling out, so a listener added during those
     * callbacks waits for the next completion.
     */
    private final List<SlotListener> mSlotListeners = new ArrayList<>();
    /**
     * Per container, ad id to ad directory; filled lazily from disk by loadedAd and updated by
     * onAdLoaded only for containers already cached.
     */
    private final Map<File, Map<String, File>> mLoadedAds = new HashMap<>();
    /**
     * In-flight ad downloads keyed by ad directory; an entry blocks a second loadAd of the same
     * ad, and a missing entry is how onAdLoaded detects cancellation.
     */
    private final Map<File, Download> mAdDownloads = new HashMap<>();
    /** Work waiting for the event store, which opens on the background executor. */
    private final List<Runnable> mEventStoreWaiters = new ArrayList<>();
    /**
     * Null until the background executor has built the store; written only on the main executor.
     */
    @Nullable private AnalyticsEventStore mEventStore;
    @Nullable private SlotAdManager mSlotAdManager;
    /**
     * Keeps uploads from overlapping; cleared when there is nothing to send or when the upload
     * completes.
     */
    private boolean mIsUploadingEvents;
    /**
     * Once set it is never cleared; refresh, loadAd, addEvent, uploadEvents and setUsesSlotAds all
     * check it.
     */
    private boolean mInvalidated;

    private AdManager(@NonNull Application application, @NonNull String appIdentifier, @NonNull StorageOption storageOption,
                      @NonNull IAppdataNetworking appdataNetworking, boolean isEditionsSdk) {
        mApplication = application;
        mAppIdentifier = appIdentifier;
        mAppdataNetworking = appdataNetworking;
        mBaseUrl = backendBaseUrl(application);
        final File sdCardFilesDir = storageOption == StorageOption.EXTERNAL ? StorageOption.sdCardFilesDir(application) : null;
        // Example: with EXTERNAL storage and an SD-card files dir, data lives in that dir plus
        // richie-ads/appId; otherwise, or if that dir is null, under the internal files dir.
        mDataDir = new File(new File(sdCardFilesDir != null ? sdCardFilesDir : application.getFilesDir(), "richie-ads"), appIdentifier);
        mDataDir.mkdirs();
        mGlobalParameters = new KeyValueStore(new File(mDataDir, "globalparams.json"), mBackgroundExecutor, new NormalClock());
        final String mraidType = isEditionsSdk ? "editions" : "app";
        mMraidFiles = new MraidFiles(mDataDir, "richie-" + mraidType + "-" + SDK_VERSION, ".mraid.js");
        // Without a backend endpoint there is no MRAID manager, so refresh skips MRAID and
        // copyMraid can only copy what is already on disk.
        mMraidManager = mBaseUrl != null
            ? new MraidManager(mBaseUrl, mraidType, mDataDir, mBackgroundExecutor, appdataNetworking, mMraidFiles) : null;
        mFetch = new Fetch(new File(mDataDir, "fetch"), new File(application.getCacheDir(), "richie-ads-fetch"), appdataNetworking);
        // Network events are recorded only with this concrete networking class; the listener posts
        // to the main executor so addEvent runs there.
        if (appdataNetworking instanceof AppdataNetworking) {
            ((AppdataNetworking) appdataNetworking).setNetworkEventListener(event -> mMainExecutor.execute(() -> addEvent(event)));
        }
        // The app id is URL-encoded as UTF-8, so for example "my app" becomes "my+app" and stays
        // one query value; with no endpoint the URL is null.
        final IAnalyticsUserTokenDownloader tokenDownloader =
            new AnalyticsUserTokenDownloader(appdataNetworking, backendUrl("usertoken?app_id=" + URLEncoder.encode(appIdentifier, StandardCharsets.UTF_8)));
        // Built off the main thread and published through the main executor, so mEventStore is
        // written only there; events added earlier wait in mEventStoreWaiters.
        mBackgroundExecutor.execute(() -> {
            final AnalyticsEventStore eventStore =
                new AnalyticsEventStore(application, mMainExecutor, mBackgroundExecutor, appIdentifier, tokenDownloader);
            mMainExecutor.execute(() -> onEventStoreOpened(eventStore));
        });
        // Going to background flushes stored events; coming back to foreground refreshes the MRAID
        // script and slot ads.
        mApplicationLifecycle = new ApplicationLifecycle(new ApplicationLifecycle.Callbacks() {
            @Override
            public void onAppToBackground() {
                uploadEvents();
            }

            @Override
            public void onAppToForeground() {
                refresh();
            }
        });
    }

    private static AdManager create(Application application, String appIdentifier, StorageOption storageOption,
                                    IAppdataNetworking appdataNetworking, boolean isEditionsSdk) {
        return new AdManager(application, appIdentifier, storageOption, appdataNetworking, isEditionsSdk);
    }

    /** The base URL, ending in "/", or null when the app has no ad backend endpoint. */
    @Nullable
    private static String backendBaseUrl(Application application) {
        // Looked up by name at run time, so an app without the resource gets 0 and ad networking
        // is turned off instead of failing.
        final int id = application.getResources().getIdentifier(ENDPOINT_RESOURCE_NAME, "string", application.getPackageName());
        if (id == 0) {
            Log.error("No ad backend endpoint (string resource " + ENDPOINT_RESOURCE_NAME + ").");
            return null;
        }
        final String url = application.getString(id);
        // Example: a value ending in "/api" becomes "/api/", so paths such as
        // "usertoken?app_id=..." can be appended directly.
        return url.endsWith("/") ? url : url + "/";
    }

    @Nullable
    private URL backendUrl(@NonNull String path) {
        // Null when no endpoint is configured; callers then skip the request.
        return mBaseUrl != null ? URLDownload.getUrlFromString(mBaseUrl + path) : null;
    }

    private IAppdataNetworking getAppdataNetworking() {
        return mAppdataNetworking;
    }

    private File getMraidFile() {
        return mMraidFiles.getMraidFile();
    }

    private void getUserToken(IAnalyticsUserTokenDownloader.TokenListener tokenListener) {
        // Waits for the event store if it is not open yet, so the listener may be called well
        // after this returns.
        withEventStore(eventStore -> eventStore.getUserToken(tokenListener));
    }

    private boolean isDownloadingSlotAds() {
        // False before setUsesSlotAds and after invalidate, as both leave mSlotAdManager null.
        return mSlotAdManager != null && mSlotAdManager.isDownloadingAds();
    }

    /** Stops the manager for good: no more slot ads, refreshes or uploads, and closes its database. */
    private void invalidate() {
        mInvalidated = true;
        mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
        // Cancels over a copy because the map is cleared right after; cancelled downloads then
        // find no entry in onAdLoaded and report nothing.
        for (Download download : new ArrayList<>(mAdDownloads.values())) {
            download.cancel();
        }
        mAdDownloads.clear();
        mSlotAdManager = null;
        // The close is queued on the background executor behind earlier store work; if the store
        // is not open yet, it waits in mEventStoreWaiters.
        withEventStore(eventStore -> mBackgroundExecutor.execute(eventStore::closeDatabase));
    }

    /** Starts slot ads: the stored selector is used at once and a new one is fetched. */
    public void setUsesSlotAds() {
        // At most one slot ad manager per AdManager, and none after invalidate.
        if (mSlotAdManager != null || mInvalidated) {
            return;
        }
        final URL selectorUrl = backendUrl("apps/" + mAppIdentifier + "/android/adselector.js");
        if (selectorUrl == null) {
            return;
        }
        final File slotAdsDir = new File(mDataDir, "slotads");
        // This manager is passed three times, once for each role the slot ad manager takes from
        // it.
        mSlotAdManager = new SlotAdManager(
            new SlotAdFiles(slotAdsDir, mBackgroundExecutor, mMainExecutor),
            new SlotAdSelectorDownloader(mAppdataNetworking, mAppdataNetworking.downloadToMemory(selectorUrl)),
            new File(slotAdsDir, "ads"),
            this,
            this,
            this,
            mGlobalParameters,
            new SlotAdManager.Listener() {
                @Override
                public void onAdAvailable(@Nullable SlotAdFlight adFlight, @Nullable String customPayload) {
                    Log.debug("Ad available: " + adFlight);
                }

                @Override
                public void onAdSelectorInjected() {
                    Log.debug("Slot ad selector ready");
                }

                @Override
                public void onAllAdsComplete() {
                    final List<SlotListener> slotListeners = new ArrayList<>(mSlotListeners);
                    mSlotListeners.clear();
                    for (SlotListener slotListener : slotListeners) {
                        slotListener.onSlotAdsComplete();
                    }
                }
            });
        // Starts the first load at once instead of waiting for the next foreground.
        mSlotAdManager.refresh();
    }

    @Nullable
    @Override
    public SlotAdFlight nextFlightForSlot(String slotName) {
        // Null while slot ads are not in use.
        return mSlotAdManager != null ? mSlotAdManager.nextFlightForSlot(slotName) : null;
    }

    /** Forgets the ads of the container and deletes it from disk. */
    public void deleteContainer(@NonNull File container) {
        // Dropping the cache entry makes the next loadedAd for this container scan the disk again.
        mLoadedAds.remove(container);
        for (File adDir : new ArrayList<>(mAdDownloads.keySet())) {
            // Matched by the ad directory's parent, so only ads directly inside this container are
            // cancelled; removing the entry first makes their callbacks report nothing.
            if (container.equals(adDir.getParentFile())) {
                mAdDownloads.remove(adDir).cancel();
            }
        }
        // Deletion runs on the single background executor, after any marker writes queued before
        // it.
        mBackgroundExecutor.execute(() -> Helpers.deleteDirectory(container));
    }

    private void refresh() {
        if (mInvalidated) {
            return;
        }
        if (mMraidManager != null) {
            mMraidManager.refresh();
        }
        if (mSlotAdManager != null) {
            mSlotAdManager.refresh();
        }
    }

    // AdManagerListening

    @Override
    public void addPersistentListener(AdManager.PersistentListener listener) {
        mPersistentListeners.add(listener);
    }

    @Override
    public void addSlotListener(AdManager.SlotListener listener) {
        mSlotListeners.add(listener);
    }

    // AdLoading

    @Nullable
    @Override
    public Ad loadedAd(String adId, File container) {
        // The first query for a container scans the disk once, and an unreadable or missing
        // container caches an empty map; later queries use the cache.
        Map<String, File> ads = mLoadedAds.get(container);
        if (ads == null) {
            ads = AdDiskMapper.mapContainer(new HashMap<>(), container);
            mLoadedAds.put(container, ads);
        }
        // Each call builds a new Ad object.
        return ads.containsKey(adId) ? new Ad(adId, container, this) : null;
    }

    @Override
    public void loadAd(String adId, String url, File container) {
        final File adDir = new File(container, adId);
        // Skips ads already downloading, so repeated calls for one ad start one download and
        // notify once.
        if (mAdDownloads.containsKey(adDir) || mInvalidated) {
            return;
        }
        // The manifest sits beside the ad directory: ad1 in container C uses C/ad1.manifest and
        // downloads into C/ad1.
        final Download download = mFetch.startDownloadingManifest(url, new File(container, adId + ".manifest").getPath(),
            adDir.getPath(), new Download.DownloadDelegate() {
                @Override
                public void onDownloadFail(Download download, Exception exception) {
                    // Hops to the main executor because onAdLoaded changes main-thread maps.
                    mMainExecutor.execute(() -> onAdLoaded(adId, container, false));
                }

                @Override
                public void onDownloadSuccess(Download download) {
                    // The marker is written on the background executor, and only a written marker
                    // counts as success, since mapContainer ignores directories without it.
                    mBackgroundExecutor.execute(() -> {
                        final boolean marked = AdDiskMapper.markLoaded(adDir);
                        mMainExecutor.execute(() -> onAdLoaded(adId, container, marked));
                    });
                }

                @Override
                public void onFileDownloadedToRelativePath(Download download, String path) { }

                @Override
                public void onDownloadProgress(Download download, long currentDownloadBytes, long totalBytesOfDownload) { }
            });
        // Null means the fetch could not start; listeners are told later on the main executor, and
        // nothing enters mAdDownloads, so a later loadAd can retry.
        if (download == null) {
            mMainExecutor.execute(() -> {
                for (PersistentListener listener : mPersistentListeners) {
                    listener.onLoadFailed(adId, container);
                }
            });
            return;
        }
        mAdDownloads.put(adDir, download);
    }

    private void onAdLoaded(String adId, File container, boolean success) {
        // A missing entry means invalidate or deleteContainer cancelled the download, so neither
        // cache nor listeners change.
        if (mAdDownloads.remove(new File(container, adId)) == null) {
            return; // cancelled
        }
        if (success) {
            // Only containers already scanned are updated; one scanned later finds the marker on
            // disk.
            final Map<String, File> ads = mLoadedAds.get(container);
            if (ads != null) {
                ads.put(adId, new File(container, adId));
            }
        }
        for (PersistentListener listener : mPersistentListeners) {
            if (success) {
                listener.onLoaded(adId, container);
            } else {
                listener.onLoadFailed(adId, container);
            }
        }
    }

    // AdManagerInternal

    @Override
    public void copyMraid(@NonNull String adId, @NonNull File containerDir) {
        // Copies whatever script MraidFiles names now; nothing is downloaded here.
        final File mraidFile = mMraidFiles.getMraidFile();
        if (!mraidFile.exists()) {
            Log.warn("No MRAID script to copy for ad " + adId);
            return;
        }
        Helpers.copyFile(mraidFile, new File(new File(containerDir, adId), "mraid.js"));
    }

    @NonNull
    @Override
    public Executor getExecutor() {
        return mBackgroundExecutor;
    }

    @Override
    public void addErrorAnalyticsEvent(@NonNull JSONArray errorCodes, @NonNull JSONObject extra) {
        try {
            // Parses a copy of extra, so adding errorCodes leaves the caller's object unchanged.
            final JSONObject parameters = new JSONObject(extra.toString()).put("errorCodes", errorCodes);
            addEvent(new Event(new JSONArray().put("error"), parameters, nowInSeconds()));
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    @Override
    public void addAdAnalyticsEvent(@NonNull String adId, @Nullable String eventJson) {
        try {
            // A null event becomes an empty object, so the name falls back to ["ad","event"];
            // {"notificationType":"impression"} for ad a1 gives ["ad","impression"] with adID a1
            // added.
            final JSONObject parameters = new JSONObject(eventJson != null ? eventJson : "{}");
            final String type = parameters.optString("notificationType", "event");
            parameters.put("adID", adId);
            addEvent(new Event(new JSONArray().put("ad").put(type), parameters, nowInSeconds()));
        } catch (JSONException e) {
            // Malformed JSON from the ad is logged and the event dropped.
            Log.error("Bad ad event: " + eventJson);
        }
    }

    @Override
    public void addAdClickEvent(@NonNull String adId, @Nullable String url) {
        try {
            // A null url still yields an event; org.json's put with a null value removes the key,
            // so the parameters then hold only adID.
            addEvent(new Event(new JSONArray().put("ad").put("click"), new JSONObject().put("adID", adId).put("url", url), nowInSeconds()));
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    @NonNull
    @Override
    public RichieMraidEventProcessor getEventProcessor() {
        // A fresh processor each call, sharing the global parameter store.
        return new RichieMraidEventProcessor(this, mGlobalParameters, new MraidNativeRequest(mAppdataNetworking));
    }

    @Override
    public void registerAdViewWithSlotAd(@NonNull AdView adView, @NonNull SlotAdFlight flight) {
        // Counts a display only when the flight reports didDisplay and slot ads are still in use;
        // the field is read at callback time because invalidate may have cleared it.
        adView.addViewDidAppearCallback(() -> {
            final SlotAdManager slotAdManager = mSlotAdManager;
            if (flight.didDisplay() && slotAdManager != null) {
                slotAdManager.onAdDidDisplay(flight.getAd(), flight.getSlotId());
            }
        });
        // A view that never appears invalidates its flight.
        adView.addViewDidNotAppearCallback(flight::invalidate);
    }

    // Events

    private static long nowInSeconds() {
        // Whole seconds, truncated, the unit Event uses for its timestamp.
        return System.currentTimeMillis() / 1000;
    }

    private void addEvent(Event event) {
        if (mInvalidated) {
            return;
        }
        // Dropped silently after invalidate.
        withEventStore(eventStore -> eventStore.addEventInBackground(event));
    }

    private interface EventStoreTask {
        void run(AnalyticsEventStore eventStore);
    }

    /** Runs the task on the main executor once the event store is open. */
    private void withEventStore(EventStoreTask task) {
        mMainExecutor.execute(() -> {
            final AnalyticsEventStore eventStore = mEventStore;
            if (eventStore != null) {
                task.run(eventStore);
            } else {
                // The waiter reads mEventStore when it runs, and onEventStoreOpened sets it before
                // running waiters.
                mEventStoreWaiters.add(() -> task.run(mEventStore));
            }
        });
    }

    private void onEventStoreOpened(AnalyticsEventStore eventStore) {
        mEventStore = eventStore;
        // Waiters run in arrival order, before the first upload starts.
        for (Runnable waiter : mEventStoreWaiters) {
            waiter.run();
        }
        mEventStoreWaiters.clear();
        // Sends anything stored earlier as soon as the store is ready.
        uploadEvents();
    }

    /** Sends the stored events, at most one batch at a time, and deletes them once stored. */
    private void uploadEvents() {
        final URL eventsUrl = backendUrl("apps/" + mAppIdentifier + "/events");
        // A call made during an upload does nothing; the events it would send go with a later
        // upload.
        if (eventsUrl == null || mIsUploadingEvents || mInvalidated) {
            return;
        }
        mIsUploadingEvents = true;
        withEventStore(eventStore -> eventStore.getEvents(result -> {
            // Nothing to send clears the flag so the next trigger can try.
            if (result.events == null || result.highestEventNumber == AnalyticsEventStore.NO_EVENTS) {
                mIsUploadingEvents = false;
                return;
            }
            // Made directly, not by the networking, so uploads are never recorded as network events.
            final URLDownload upload = new URLDownload(eventsUrl);
            upload.setRequestMethod(URLDownload.RequestMethod.POST);
            upload.setContentType("application/json");
            // The body is the events JSON encoded as UTF-8, and resume is turned off for this
            // POST.
            upload.setBytesToUpload(result.events.toString().getBytes(StandardCharsets.UTF_8));
            upload.setCanTryResume(false);
            upload.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean isSuccessful, Exception exception) {
                    mIsUploadingEvents = false;
                    // Events are deleted only on a 2xx status, for example 204, since 204 / 100 is
                    // 2; on failure they stay stored for a later upload.
                    if (isSuccessful && download.getHttpStatusCode() / 100 == 2 && !mInvalidated) {
                        eventStore.deleteEvents(result.highestEventNumber);
                    } else {
                        Log.warn("Event upload failed, status " + download.getHttpStatusCode());
                    }
                }
            });
            // Queued on the app's download queue, but as a plain URLDownload it records no network
            // event.
            mAppdataNetworking.queueDownload(upload);
        }));
    }
}
