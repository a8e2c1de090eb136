/*
 * Shows one ad inside a LinearLayout, either as a native view built from the ad's
 * richiead-index.json or, when that config is missing or invalid, as an MRAID web view. configure
 * stores the ad and its manager, then loadAdView reads the config on the manager's executor and
 * builds the matching child, after which the Listener hears onAdLoaded. didAppear and
 * didDisappear, also driven by app background and foreground and by window detach, time the
 * impression and post it, or an error event if the web view failed. The view is single-use:
 * configure it once, then dispose it, and each asynchronous completion step rechecks mDisposed.
 */
package fi.selbenix.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.ApplicationLifecycle;
import fi.selbenix.common.Assertions;
import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.utils.LegacyAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class AdView extends LinearLayout {

    /**
     * Highest featureLevel the native config may declare; isNativeAdConfigValid rejects 0 and
     * anything larger, so with 1 here a config at level 2 is rejected and level 1 accepted.
     */
    private static final int AD_CONFIG_FEATURE_LEVEL = 1;
    /**
     * The native config file is looked up directly inside ad.getDir().
     */
    private static final String AD_CONFIG_FILE_NAME = "richiead-index.json";

    private AdManagerInternal mAdManager;
    /**
     * Set at the end of dispose and never cleared; configure, the visibility methods and each
     * async completion step return early once it is true.
     */
    private boolean mDisposed;
    private ActivityLifecycleNotifier mActivityLifecycleNotifier;
    private ApplicationLifecycle mApplicationLifecycle;
    private Ad mAd;
    private Listener mListener;
    private InternalListener mInternalListener;
    /**
     * True once the content view has reported itself loaded; it keeps onAdLoaded to once per load,
     * and postImpression posts nothing while it is false.
     */
    private boolean mAdViewLoaded;
    /**
     * Set on the first successful didAppear and never cleared; dispose runs the did-not-appear
     * callbacks only while it is still false.
     */
    private boolean mAdViewShown;
    /**
     * Whether the ad currently counts as on screen; didAppear and didDisappear each return early
     * when it already has the value they would set.
     */
    private boolean mAdViewVisible;
    /**
     * Set when going to the background hides a visible ad, so that returning to the foreground
     * calls didAppear again.
     */
    private boolean mAdViewVisibleButInBackground;
    /**
     * Whichever child was built, native view or web view; null until the completion step of
     * loadAdView has run.
     */
    @Nullable private View mContentView;
    private MraidWebViewWrapper mMraidWebViewWrapper;
    private NativeView mNativeView;
    private RichieMraidEventProcessor mEventProcessor;
    /**
     * Hooks run in registration order; dispose clears all three lists.
     */
    private final List<Runnable> mViewDidAppearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidDisappearCallbacks = new ArrayList<>();
    private final List<Runnable> mViewDidNotAppearCallbacks = new ArrayList<>();
    /**
     * Stamped by each didAppear; impression and error durations are measured from it.
     */
    private Date mAdImpressionStart;
    /**
     * Set by a web view load error; it makes postImpression send an error event instead of an
     * impression.
     */
    private boolean mAdViewLoadFailed;

    /**
     * Receives the web view's console output, events and link clicks; only the MRAID path delivers
     * these, native link clicks go through the event processor instead.
     */
    public interface InternalListener {
        void onConsoleMessage(String message);
        void onEventReceived(String name, String data);
        void onLinkClicked(String url);
    }

    public interface Listener {
        void onAdLoaded(Ad ad);
    }

    public AdView(final Context context) {
        super(context);
    }

    public AdView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public AdView(final Context context, final AttributeSet attributeSet, final int i) {
        super(context, attributeSet, i);
    }

    /**
     * The copy runs on the manager's executor and the second step then loads the page, whose URL
     * createMraidWebView already set, so the web view is not loaded until copyMraid has returned.
     */
    private void copyMraidAndStartLoading(@NonNull final Ad ad,
                                          @NonNull final AdManagerInternal adManager,
                                          @NonNull final MraidWebViewWrapper mraidWebViewWrapper) {
        LegacyAsyncTask.voidAsyncTask(
                () -> {
                    adManager.copyMraid(ad.getIdentifier(), ad.getContainerDir());
                    return null;
                },
                () -> {
                    // Make sure AdView hasn't been disposed during copying the files ...
                    if (mDisposed) {
                        return null;
                    }
                    Log.debug("URL: " + ad.getLocalIndexURL());
                    mraidWebViewWrapper.load();
                    return null;
                },
                adManager.getExecutor()
        );
    }

    /**
     * Builds the wrapper to fill this view and wires its callbacks: console, event and link
     * callbacks go to mInternalListener when one is set, load results update the flags, and the
     * rest are no-ops or return the default answer.
     */
    private MraidWebViewWrapper createMraidWebView(final @NonNull Ad ad, @NonNull final RichieMraidEventProcessor eventProcessor) {
        MraidWebViewWrapper mraidWebViewWrapper = new MraidWebViewWrapper(
                getContext(), eventProcessor, ad, false
        );
        mraidWebViewWrapper.getWebView().setLayoutParams(
                new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        );
        mraidWebViewWrapper.setListener(new MraidWebViewWrapper.Listener() {
            @Override
            public boolean contentInterceptedByClient(@NonNull String path) {
                return false;
            }

            @Override
            public void onConsoleMessage(@NonNull String message) {
                if (mInternalListener != null) {
                    mInternalListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onClose() { }

            @Override
            public void onEventReceived(@NonNull String name, @NonNull String body) {
                Log.debug(name + ", " + body);
                if (mInternalListener != null) {
                    mInternalListener.onEventReceived(name, body);
                }
            }

            @Override
            public void onLinkClicked(@NonNull String url) {
                if (mInternalListener != null) {
                    mInternalListener.onLinkClicked(url);
                }
            }

            // Only recorded here; the failure surfaces when postImpression would next post, which
            // then sends an error event instead.
            @Override
            public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
                Log.debug("");
                mAdViewLoadFailed = true;
            }

            @Override
            public void onWebViewLoaded(final boolean isSecondaryView) {
                Log.debug("");
                if (mDisposed)
                    return; // Make sure AdView hasn't been disposed during webview loading ...
                // A secondary view's load resets the flag, so the steps below run again: didAppear
                // is re-sent if the ad is visible, and onAdLoaded fires a second time.
                if (isSecondaryView)
                    mAdViewLoaded = false;
                // If the ad was already marked visible before loading finished,
                // forward didAppear() to the web view now.
                if (mAdViewVisible && !mAdViewLoaded) {
                    mraidWebViewWrapper.didAppear();
                }
                // For a first load, a visible ad hears didAppear above before the listener hears
                // onAdLoaded.
                if (!mAdViewLoaded && mListener != null) {
                    mListener.onAdLoaded(mAd);
                }
                mAdViewLoaded = true;
            }

            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                // no-op
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                // no-op
            }

            @Override
            public void onHideCustomView() {
                // no-op
            }

            @Override
            public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                return false;
            }

            @Override
            public void onOpenSignIn() {
                // no-op
            }

            @Override
            public void onSetConsent(String consent) {
                // no-op
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // no-op
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return null;
            }

            @Override
            public boolean skipOverrideUrlLoading(View view, String url) {
                return false;
            }

            @Override
            public void onSetSwipingEnabled(boolean enabled) {
                // no-op
            }
        });
        // Only sets the URL; the load itself is started by copyMraidAndStartLoading once the files
        // are copied.
        mraidWebViewWrapper.setUrl(ad.getLocalIndexURL());
        return mraidWebViewWrapper;
    }

    /**
     * The web view is attached and recorded as the content view before the copy starts, so it is
     * already in the hierarchy when loading begins.
     */
    private void createMraidWebView(final @NonNull Ad ad, @NonNull final RichieMraidEventProcessor eventProcessor, @NonNull final AdManagerInternal adManager) {
        mMraidWebViewWrapper = createMraidWebView(ad, eventProcessor);
        addView(mMraidWebViewWrapper.getWebView());
        mContentView = mMraidWebViewWrapper.getWebView();
        copyMraidAndStartLoading(ad, adManager, mMraidWebViewWrapper);
    }

    /**
     * A native view needs no page load, so onAdLoaded fires right here, synchronously, the first
     * time a view is built.
     */
    private void createNativeView(JSONObject nativeAdConfig, Executor executor, Ad ad) {
        NativeView.Listener nativeViewListener = new NativeView.Listener() {
            @Override
            public void onLinkClicked(@Nullable String linkUrl) {
                AdView.this.onNativeViewLinkClicked(linkUrl);
            }
        };
        mNativeView = new NativeView(getContext(), ad, nativeAdConfig, nativeViewListener, executor);
        mNativeView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(mNativeView);
        mContentView = mNativeView;
        if (!mAdViewLoaded && mListener != null) {
            mListener.onAdLoaded(mAd);
        }
        mAdViewLoaded = true;
    }

    /**
     * Seconds since the last didAppear as a decimal string; a start 2500 ms ago gives "2.5", and
     * "0" is returned when didAppear never ran.
     */
    @NonNull
    private String getImpressionDurationAsString() {
        String durationString = "0";
        if (mAdImpressionStart != null) {
            Date now = new Date();
            long diff = now.getTime() - mAdImpressionStart.getTime();
            double diffSeconds = diff / 1000.0;
            durationString = String.valueOf(diffSeconds);
        }
        return durationString;
    }

    /**
     * Passes only a non-null config whose featureLevel passes the AD_CONFIG_FEATURE_LEVEL check
     * and which has a layers key; a featureLevel that getInt cannot read throws JSONException and
     * also yields false.
     */
    private static boolean isNativeAdConfigValid(@Nullable JSONObject nativeAdConfig) {
        if (nativeAdConfig == null) {
            Log.error("Missing native ad config.");
            return false;
        }
        try {
            int featureLevel = nativeAdConfig.getInt("featureLevel");
            if (featureLevel == 0 || featureLevel > AD_CONFIG_FEATURE_LEVEL) {
                Log.error("Native ad feature level " + featureLevel + " not supported");
                return false;
            }
            if (!nativeAdConfig.has("layers")) {
                Log.error("Native ad layers config is missing.");
                return false;
            }
        } catch (JSONException e) {
            Log.error("Bad native ad config.");
            return false;
        }
        return true;
    }

    /**
     * Package-private so a background task can run it too; once the view is disposed it returns
     * null without reading the disk.
     */
    @Nullable
    JSONObject loadNativeAdConfigIfNotDisposed(Ad ad) {
        if (mDisposed) {
            return null;
        }
        Log.verbose("Loading native ad config from disk.");
        return loadNativeAdConfig(ad);
    }

    /**
     * The config is read on the manager's executor; the completion step builds a native view for a
     * valid config and otherwise falls back to the MRAID web view.
     */
    private void loadAdView(@NonNull final AdManagerInternal adManager, final @NonNull Ad ad, @NonNull final RichieMraidEventProcessor eventProcessor) {
        LegacyAsyncTask.asyncTask(
                () -> loadNativeAdConfigIfNotDisposed(ad),
                (JSONObject nativeAdConfig) -> {
                    // Make sure AdView hasn't been disposed during loading of the native ad config file ...
                    if (mDisposed) {
                        return null;
                    }
                    // 1: native ad, 2: mraid ad
                    int adType;
                    if (nativeAdConfig != null && isNativeAdConfigValid(nativeAdConfig)) {
                        adType = 1;
                    } else {
                        adType = 2;
                    }

                    switch (adType) {
                        case 1:
                            createNativeView(nativeAdConfig, adManager.getExecutor(), ad);
                            setBackgroundColor(Color.BLACK);
                            break;
                        case 2:
                            createMraidWebView(ad, eventProcessor, adManager);
                            setBackgroundColor(Color.WHITE);
                            break;
                        default:
                            Log.error("Ad type should be mraid or native.");
                            break;
                    };
                    // Sizes the new child to this view's current width and height right away
                    // instead of waiting for a later layout pass; transparent content lets the
                    // black or white background set above show through.
                    if (mContentView != null) {
                        mContentView.setBackgroundColor(Color.TRANSPARENT);
                        mContentView.measure(
                                MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
                                MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
                        mContentView.layout(
                                0, 0, getWidth(), getHeight());
                    }
                    return null;
                },
                adManager.getExecutor()
        );
    }

    /**
     * A null result sends loadAdView down the MRAID path.
     */
    @Nullable
    private static JSONObject loadNativeAdConfig(Ad ad) {
        File nativeAdConfigFile = new File(ad.getDir(), AD_CONFIG_FILE_NAME);
        return Helpers.loadJsonObject(nativeAdConfigFile);
    }

    /**
     * Native link clicks are routed through the event processor as an MRAID open-url; they are
     * ignored once dispose has nulled the processor or the ad.
     */
    private void onNativeViewLinkClicked(@Nullable String linkUrl) {
        if (mEventProcessor != null && mAd != null) {
            mEventProcessor.postMraidOpenUrl(linkUrl, mAd.getIdentifier(), getContext());
        }
    }

    /**
     * Sends error codes ["ad_load_failed"] with extra {"duration": ..., "adID": ...}; here the
     * duration goes in as a JSON string, while the impression event embeds it as a bare number.
     */
    private void postError() {
        if (mAdManager != null && mAd != null) {
            try {
                // post error analytics event
                JSONArray errorCodes = new JSONArray().put("ad_load_failed");
                JSONObject extra = new JSONObject();
                extra.put("duration", getImpressionDurationAsString());
                extra.put("adID", mAd.getIdentifier());
                mAdManager.addErrorAnalyticsEvent(errorCodes, extra);
            } catch (JSONException e) {
                Log.error(e);
            }
        } else {
            Log.error("AdView has not been configured.");
        }
    }

    /**
     * Checks in order: a started impression, a loaded view, no load failure (which posts the error
     * event instead), and a configured processor. After 2.5 s this sends
     * {"notificationType":"impression","duration":2.5} as richie.analyticsevent.
     */
    private void postImpression(@NonNull String adIdentifier) {
        Log.debug("");
        if (mAdImpressionStart == null) {
            Log.warn("didAppear hasn't been called!");
            return;
        }
        if (!mAdViewLoaded) {
            Log.debug("Ad hasn't been loaded yet. Has configure() been called?");
            return;
        }
        if (mAdViewLoadFailed) {
            Log.debug("Loading the ad view has failed, not posting impression.");
            postError();
            return;
        }
        if (mEventProcessor == null) {
            Log.error("AdView has not been configured.");
            return;
        }
        String eventData = "{\"notificationType\":\"impression\",\"duration\":" + getImpressionDurationAsString() + "}";
        mEventProcessor.handleEventMessage(
                "richie.analyticsevent", eventData, null, adIdentifier, getContext());
    }

    /**
     * Calls the configure method with a null internal listener parameter.
     *
     * @param ad Ad to show in view.
     * @param listener listener when the ad was loaded.
     */
    public void configure(final @NonNull Ad ad, @NonNull final Listener listener) {
        configure(ad, listener, null);
    }

    /**
     * Ignored when disposed, already visible or not yet configured; otherwise it tells the web
     * view, restarts the impression clock, marks the ad shown and runs the did-appear hooks.
     */
    public void didAppear() {
        Log.debug("");
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAdViewVisible) {
            Log.debug("Ad view has already been marked visible.");
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didAppear();
        }

        mAdImpressionStart = new Date();
        mAdViewVisible = true;
        mAdViewShown = true;
        for (Runnable runnable : mViewDidAppearCallbacks)
            runnable.run();
    }

    /**
     * The impression is posted before mAdViewVisible is cleared and the disappear hooks run;
     * postImpression's own checks may still skip it or turn it into an error event.
     */
    public void didDisappear() {
        Log.debug("");
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (!mAdViewVisible) {
            Log.debug("Ad view is not visible.");
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.didDisappear();
        }
        postImpression(mAd.getIdentifier());

        mAdViewVisible = false;
        for (Runnable runnable : mViewDidDisappearCallbacks)
            runnable.run();
    }

    /** Releases the content views, lifecycle listeners and callbacks of this view. */
    public void dispose() {
        Log.debug("");
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        // Without an ad, configure was never called, and nothing is released.
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }

        // Only an ad that never appeared triggers these hooks, and they run before the views are
        // released.
        if (!mAdViewShown) {
            for (Runnable runnable : mViewDidNotAppearCallbacks)
                runnable.run();
        }

        if (mMraidWebViewWrapper != null) {
            mMraidWebViewWrapper.dispose();
            mMraidWebViewWrapper = null;
        }

        if (mNativeView != null) {
            mNativeView.dispose();
            mNativeView = null;
        }

        if (mActivityLifecycleNotifier != null) {
            mActivityLifecycleNotifier.stopListeningForActivityLifecycleCallbacks();
            mActivityLifecycleNotifier = null;
        }

        if (mApplicationLifecycle != null) {
            mApplicationLifecycle.stopListeningForApplicationLifecycleCallbacks();
            mApplicationLifecycle = null;
        }

        // With these nulled, later link clicks and error posts do nothing, and the checks on mAd
        // treat the view as unconfigured.
        mEventProcessor = null;
        mAdManager = null;
        mListener = null;
        mAd = null;
        mViewDidAppearCallbacks.clear();
        mViewDidDisappearCallbacks.clear();
        mViewDidNotAppearCallbacks.clear();
        mDisposed = true;
    }

    @Override
    public void finalize() throws Throwable {
        try {
            if (!mDisposed) {
                throw new IllegalStateException("Ad view has not been disposed properly!");
            }
        } finally {
            super.finalize();
        }
    }

    /** @return the WebViewWrapper of the MRAID web view, or null if there is none */
    public WebViewWrapper getWebViewWrapper() {
        if (mMraidWebViewWrapper != null) {
            return mMraidWebViewWrapper.getWebViewWrapper();
        }
        return null;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mDisposed) {
            return;
        }
        if (mAd == null) {
            Log.error("AdView has not been configured.");
            return;
        }
        // Post the impression of an ad that is still visible when detached.
        if (mAdViewVisible) {
            postImpression(mAd.getIdentifier());
            mAdViewVisible = false;
        }
    }

    /**
     * Configure this view for this ad.
     *
     * @param ad Ad to show in view.
     * @param listener listener when the ad was loaded.
     * @param internalListener optional listener which receives web view events
     */
    public void configure(@NonNull Ad ad, @NonNull final Listener listener, @Nullable final InternalListener internalListener) {
        if (mDisposed) {
            Log.error("Ad view has been disposed.");
            return;
        }
        if (mAd != null) {
            Log.error("An ad view is currently not reusable, please create a new one.");
            return;
        }

        // in case of an ActivityDestroyed call, this should call our dispose()
        mActivityLifecycleNotifier = createActivityLifecycleNotifier(getContext());
        mApplicationLifecycle = createApplicationLifecycle(getContext());
        mAdManager = ad.getAdManagerInternal();
        mAd = ad;
        mListener = listener;
        mInternalListener = internalListener;
        // The event processor comes from the ad's own manager, so analytics and open-url events go
        // to the manager that owns this ad.
        mEventProcessor = mAdManager.getEventProcessor();

        // Loading is asynchronous; onAdLoaded arrives later through the listener.
        loadAdView(mAdManager, mAd, mEventProcessor);
    }

    /**
     * Configure this view for this sponsored ad.
     *
     * @param flight SlotAdFlight ad to show in view.
     * @param listener listener when the ad was loaded.
     */
    public void configure(@NonNull SlotAdFlight flight, @Nullable final Listener listener) {
        configure(flight.getAd(), listener, null);

        Assertions.assertTrue(mAdManager != null);
        // register this view with the slot ad
        mAdManager.registerAdViewWithSlotAd(this, flight);
    }

    /**
     * Returns null for a non-Activity context; otherwise the notifier disposes this view if its
     * activity is destroyed first.
     */
    private ActivityLifecycleNotifier createActivityLifecycleNotifier(final Context context) {
        if (context != null && context instanceof Activity) {
            final Activity activity = (Activity) context;
            return new ActivityLifecycleNotifier(activity) {
                @Override
                public void onActivityDestroyed() {
                    // Dispose the ad view if the owner hasn't done so before the activity went away.
                    if (AdView.this.mDisposed) {
                        return;
                    }
                    Log.error("Owning activity destroyed, but AdView has not been disposed. Disposing.");
                    AdView.this.dispose();
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Maps app background and foreground onto didDisappear and didAppear. A visible ad going to
     * the background posts its impression and sets the flag; back in the foreground, didAppear
     * restarts the clock and the flag clears. Null for a non-Activity context.
     */
    private ApplicationLifecycle createApplicationLifecycle(final Context context) {
        if (context instanceof Activity) {
            return new ApplicationLifecycle(new ApplicationLifecycle.Callbacks(){
                @Override
                public void onAppToForeground() {
                    if (mAdViewVisibleButInBackground) {
                        didAppear();
                    }
                    mAdViewVisibleButInBackground = false;
                }

                @Override
                public void onAppToBackground() {
                    if (mAdViewVisible) {
                        didDisappear();
                        mAdViewVisibleButInBackground = true;
                    }
                }
            });
        } else {
            return null;
        }
    }

    /**
     * These hooks run on each didAppear that passes its checks; the two adders below do the same
     * for didDisappear and for a dispose of a view that never appeared.
     */
    public void addViewDidAppearCallback(@NonNull final Runnable callback) {
        mViewDidAppearCallbacks.add(callback);
    }

    public void addViewDidDisappearCallback(@NonNull final Runnable callback) {
        mViewDidDisappearCallbacks.add(callback);
    }

    public void addViewDidNotAppearCallback(@NonNull final Runnable callback) {
        mViewDidNotAppearCallbacks.add(callback);
    }
}
