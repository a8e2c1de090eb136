/*
 * Shows an MRAID ad in a wrapped web view. Page, console and navigation callbacks go to an
 * optional Listener, and JavaScript bridge messages go to a RichieMraidEventProcessor, which calls
 * back into this object through its callback, URL-interceptor and app-event roles. When a page
 * finishes loading, the wrapper sends richie.sdk.adWasLoaded with a cached list of device
 * capabilities, then replays any didAppear that arrived too early. The flags mWebViewLoaded,
 * mVisible and mPendingDidAppearEvent are shared by page callbacks, didAppear and didDisappear, so
 * the visibility events reach the page only after load and only on a change. setUrl must be called
 * before load.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import fi.selbenix.common.Helpers;
import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;

/**
 * Serves as the event processor's callback handler, URL interceptor and app-event sink. Every
 * method forwarded to the listener is skipped when no listener is set.
 */
public class MraidWebViewWrapper implements
        RichieMraidEventProcessor.CallbackHandler,
        RichieMraidEventProcessor.UrlInterceptor,
        RichieMraidEventProcessor.AppEvents {

    private final Context mContext;

    private final RichieMraidEventProcessor mEventProcessor;

    /**
     * Null when built through the convenience constructors. The ad identifier then becomes an
     * empty string and no cache directory is passed to the factory.
     */
    private final Ad mAd;

    private final WebViewWrapper mWebViewWrapper;

    private Listener mListener;

    /**
     * Stays null until setUrl is called, and load refuses to run without it.
     */
    private String mUrl;

    /**
     * Filled on the first call to getMraidDeviceCapabilities and reused for every later page load
     * of this wrapper.
     */
    private String mMraidDeviceCapabilities;

    /**
     * Set true once adWasLoaded has been sent for the current page. It is reset by onPageStarted,
     * and by any file: page before it is set again.
     */
    private boolean mWebViewLoaded;

    /**
     * Records a didAppear that came before load finished, so that onPageFinished can replay it.
     */
    private boolean mPendingDidAppearEvent = false;

    /**
     * True between a delivered adBecameVisible and the next adWasDismissed or new page start. It
     * keeps each visibility event from being sent twice in a row.
     */
    private boolean mVisible;

    public interface Listener {
        void onConsoleMessage(String message);
        void onEventReceived(String category, String action);
        void onLinkClicked(String url);
        void onOpenSignIn();
        void onClose();
        void onSetSwipingEnabled(boolean enabled);
        void onSetConsent(String consent);
        void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
        void onHideCustomView();
        boolean skipOverrideUrlLoading(final View view, final String url);
        boolean contentInterceptedByClient(final String url);
        void onWebViewLoaded(boolean local);
        void onWebViewLoadFailed(final int errorCode, final String description, final String failingUrl);
        void onProgressChanged(final WebView webView, final int progress);
        void onPageCommitVisible(final WebView view, final String url);
        android.webkit.WebResourceResponse shouldInterceptRequest(final WebView view, final String url);
        boolean onShowFileChooser(final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams);
    }

    /**
     * Registers this object with the processor for all three roles before the web view exists. The
     * cache directory comes from the parent of the ad's local index file. Configuration runs last,
     * after every final field is assigned, because the client and the JavaScript interface read
     * those fields when they fire.
     */
    public MraidWebViewWrapper(Context context, RichieMraidEventProcessor eventProcessor, Ad ad, boolean useWebViewRendererProcess) {
        mContext = context;

        mEventProcessor = eventProcessor;
        mEventProcessor.setCallbackHandler(this);
        mEventProcessor.setUrlInterceptor(this);
        mEventProcessor.setAppEvents(this);

        String cacheParentDir = null;
        if (ad != null) {
            cacheParentDir = ad.getLocalIndex().getParent();
        }
        mWebViewWrapper = WebViewWrapperFactory.INSTANCE.webViewWrapper(context, cacheParentDir, useWebViewRendererProcess);

        mAd = ad;

        configureWebView();
    }

    private void configureWebView() {

        configureJavascriptInterface();

        configureWebViewClient();
    }

    private void configureWebViewClient() {
        WebViewWrapper.WebViewClient webViewClient = new WebViewWrapper.WebViewClient() {

            @Override
            public void onReceivedError(View view, int errorCode, String description, String failingUrl) {
                // Load errors are logged even with no listener attached; only the listener is told
                // the code, description and failing URL.
                Log.error("Error code: " + errorCode + ", description: '" +  description + "', failingUrl: " + failingUrl);
                if (mListener != null) {
                    mListener.onWebViewLoadFailed(errorCode, description, failingUrl);
                }
            }

            @Override
            public boolean onShowFileChooser(final ValueCallback<Uri[]> filePathCallback, final WebChromeClient.FileChooserParams fileChooserParams) {
                if (mListener != null) {
                    return mListener.onShowFileChooser(filePathCallback, fileChooserParams);
                }
                // With no listener the chooser request is reported as not handled.
                return false;
            }

            @Override
            public void onConsoleMessage(View view, String message) {
                Log.debug(message);
                if (mListener != null) {
                    mListener.onConsoleMessage(message);
                }
            }

            @Override
            public void onProgressChanged(View view, int newProgress) {
                if (mListener != null) {
                    // Casts to WebView, so the wrapper is expected to pass its WebView here.
                    mListener.onProgressChanged((WebView) view, newProgress);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                if (mListener != null) {
                    mListener.onPageCommitVisible(view, url);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final String url) {
                if (mListener != null) {
                    return mListener.shouldInterceptRequest(view, url);
                }
                // Returning null lets the web view load the request itself, the usual meaning for
                // Android request interception.
                return null;
            }

            @Override
            public void onHideCustomView() {
                if (mListener != null) {
                    mListener.onHideCustomView();
                }
            }

            @Override
            public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
                if (mListener != null) {
                    mListener.onShowCustomView(view, callback);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(View view, String url) {
                // The listener can veto all scheme handling below; returning false lets the web
                // view load the URL itself.
                if (mListener != null && mListener.skipOverrideUrlLoading(view, url)) {
                    return false;
                }
                return MraidWebViewWrapper.this.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(View view, String url) {
                MraidWebViewWrapper.this.onPageFinished(url);
            }

            @Override
            public void onPageStarted(View view, String url) {
                // A new page load starts, so the previous load no longer counts.
                mWebViewLoaded = false;
                // Clearing mVisible as well means that a didAppear after the new page loads sends
                // adBecameVisible again.
                mVisible = false;
            }
        };

        mWebViewWrapper.configureWebViewClients(webViewClient);
    }

    /**
     * Returns an empty string when there is no ad, so the processor always gets a non-null
     * identifier.
     */
    private String getAdIdentifier() {
        String adId = "";
        if (mAd != null) {
            adId = mAd.getIdentifier();
        }
        return adId;
    }


    /**
     * Builds the quoted, comma-separated list used inside adWasLoaded's supports array. For
     * example, a device with telephony, a calendar handler and hardware acceleration yields
     * 'storePicture','sms','tel','calendar','inlineVideo', while a device with none of them yields
     * only 'storePicture'.
     */
    private String getMraidDeviceCapabilities() {
        if (mMraidDeviceCapabilities != null) {
            return mMraidDeviceCapabilities;
        }

        // By default every platform should support this
        String capabilities = "'storePicture'";

        // Query the platform capabilities to report them correctly to javascript interface.
        PackageManager packageManager = mContext.getPackageManager();
        // Phone and SMS
        if (packageManager != null && packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            capabilities += "," + "'sms','tel'";
        }

        // Calendar
        Intent calendarIntent = new Intent(Intent.ACTION_INSERT);
        calendarIntent.setData(CalendarContract.Events.CONTENT_URI);
        // 'calendar' is added only when the helper reports that an insert-event intent on the
        // calendar events URI can be handled.
        if (Helpers.isIntentAvailable(mContext, calendarIntent)) {
            capabilities += "," + "'calendar'";
        }

        // If we support hardware acceleration, we support also inlineVideo
        if (mWebViewWrapper.getView().isHardwareAccelerated()) {
            capabilities += "," + "'inlineVideo'";
        }
        mMraidDeviceCapabilities = capabilities;
        return mMraidDeviceCapabilities;
    }

    /**
     * The processor acts on the message first. The listener then learns only the type and action,
     * not the URL or data.
     */
    private void onJavascriptEvent(String type, String action, String urlString) {
        // Handle the url as MRAID 2.0 or Richie specific event.
        mEventProcessor.handleEventMessage(type, action, urlString, getAdIdentifier(), mContext);

        if (mListener != null) {
            mListener.onEventReceived(type, action);
        }
    }


    private void configureJavascriptInterface() {
        // Bridge messages pass through the static invokeJavascriptEvent, so every category, action
        // and data triple reaches onJavascriptEvent.
        WebViewWrapper.JavascriptInterface javascriptListener = (category, action, data) -> {
            invokeJavascriptEvent(MraidWebViewWrapper.this, category, action, data);
        };

        mWebViewWrapper.configureJavascriptInterface(javascriptListener);
    }

    private void onPageFinished(String url) {
        Log.debug(url);

        // A file: page resets the loaded flag, so adWasLoaded is sent again even if it was already
        // sent for this load.
        boolean isLocalAsset = url.startsWith("file:");
        if (isLocalAsset) {
            // Local assets are always treated as a fresh load.
            mWebViewLoaded = false;
        }

        // Outside the file: case, adWasLoaded is sent at most once per page start.
        if (!mWebViewLoaded) {
            String capabilities = getMraidDeviceCapabilities();
            Log.debug("Capabilities: " + capabilities);

            // The flag must be set before the pending didAppear is replayed, otherwise didAppear
            // would just defer the event again.
            mWebViewLoaded = true;

            String adReadyEvent = "richie.sdk.adWasLoaded({supports:[%s]})";
            // For example, capabilities 'storePicture','sms','tel' produce
            // richie.sdk.adWasLoaded({supports:['storePicture','sms','tel']}).
            adReadyEvent = String.format(adReadyEvent, capabilities);
            evaluateJavascript(adReadyEvent);

            // If a didAppear event has occurred before the web view is finished load,
            // then fire a didAppear event to the web view, after adWasLoaded
            if (mPendingDidAppearEvent) {
                // Because mWebViewLoaded is now true, didAppear sends adBecameVisible, clears the
                // pending flag and marks the ad visible.
                didAppear();
            }
        }

        if (mListener != null) {
            // The listener hears about every finished page, even when adWasLoaded was not resent.
            mListener.onWebViewLoaded(isLocalAsset);
        }
    }

    private void evaluateAdBecameVisible() {
        evaluateJavascript("richie.sdk.adBecameVisible()");
    }

    private void evaluateAdWasDismissed() {
        evaluateJavascript("richie.sdk.adWasDismissed()");
    }

    private static String parseRichieModalBrowserScheme(final String urlString) {
        String prefixToRemove = null;

        String protocol = null;
        if (urlString.startsWith("richie-modal-browser-https://")) {
            prefixToRemove = "richie-modal-browser-https://";
            protocol = "https";
        } else if (urlString.startsWith("richie-modal-browser-http://")) {
            prefixToRemove = "richie-modal-browser-http://";
            protocol = "http";
        } else if (urlString.startsWith("richie-modal-browser://")) {
            prefixToRemove = "richie-modal-browser://";
            protocol = "http";
        }

        String result = null;

        if (prefixToRemove != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(protocol);
            sb.append("://");
            sb.append((urlString.replace(prefixToRemove, "")));
            result = sb.toString();
        }

        return result;

    }

    /**
     * Returning true stops the web view from loading the URL; returning false lets it load.
     * Modal-browser URLs go to the listener and to the processor as an MRAID open-url event, and
     * mail, phone, voicemail and SMS links go to the system.
     */
    private boolean shouldOverrideUrlLoading(final View view, final String urlString) {

        String parsedUrl = parseRichieModalBrowserScheme(urlString);


        if (parsedUrl != null) {
            if (mListener != null) {
                mListener.onLinkClicked(parsedUrl);
            }

            mEventProcessor.postMraidOpenUrl(parsedUrl, getAdIdentifier(), mContext);
            return true;
        }

        else if (urlString.startsWith("mailto:")) {
            MraidSystemEvents.openUrl(urlString, null, view.getContext());
            return true;

        } else if (urlString.startsWith("tel:") || urlString.startsWith("voicemail:")) {

            MraidSystemEvents.openPhoneDialer(urlString, view.getContext());
            return true;

        } else if (urlString.startsWith("sms:")) {
            MraidSystemEvents.openUrl(urlString, null, view.getContext());
            return true;

        } else {

            // If the ad decided to override the content loading then skip the rest.
            if (mListener != null && mListener.contentInterceptedByClient(urlString)) {
                return true;
            }

            // Default case if we want to open the url in device's browser.
            boolean webResource = urlString.startsWith("http:") || urlString.startsWith("https:");
            if (webResource) {
                if (mListener != null) {
                    mListener.onLinkClicked(urlString);
                }

                MraidSystemEvents.openUrl(urlString, null, view.getContext());
                return true;
            }
        }
        // Default case is to allow the web view to proceed with loading whatever is in the URL.
        return false;
    }

    public void evaluateJavascript(final String javascript, final ValueCallback<String> resultCallback) {
        mWebViewWrapper.evaluateJavascript(javascript, resultCallback);
    }

    public void evaluateJavascript(final String javascript) {
        mWebViewWrapper.evaluateJavascript(javascript);
    }

    public void setUrl(final String url) {
        mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    public WebView getWebView() {
        return mWebViewWrapper.getView();
    }

    public WebViewWrapper getWebViewWrapper() {
        return mWebViewWrapper;
    }

    /**
     * Logs a warning and returns without loading when setUrl has not been called.
     */
    public void load() {
        if (mUrl == null) {
            Log.warn("url is null");
            return;
        }
        mWebViewWrapper.loadUrl(mUrl);
    }

    public void refresh() {
        mWebViewWrapper.refresh();
    }

    public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
        mWebViewWrapper.setDoubleTapListener(doubleTapListener);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Sends adBecameVisible only once per visible period. Called before load, it only sets the
     * pending flag. For example, if didAppear is called and then the page finishes, onPageFinished
     * sends adWasLoaded first and then calls back here, which sends adBecameVisible.
     */
    public void didAppear() {
        if (mVisible) {
            return;
        }

        // If the WebView not loaded yet, do not send 'didAppear' event to it.
        // The event will be sent when 'onPageFinished' is called.
        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            mPendingDidAppearEvent = true;
            return;
        }
        evaluateAdBecameVisible();
        mPendingDidAppearEvent = false;
        mVisible = true;
    }

    /**
     * Clearing the pending flag first means a deferred didAppear is not replayed after the ad has
     * left the screen. adWasDismissed is sent only if adBecameVisible was sent before.
     */
    public void didDisappear() {
        // Whether or not 'didAppear' has been called, the ad has now disappeared.
        mPendingDidAppearEvent = false;

        if (!mVisible) {
            return;
        }

        // If the WebView not loaded yet, do not send 'didDisappear' event to it.
        if (!mWebViewLoaded) {
            Log.debug("Web view hasn't been loaded yet.");
            return;
        }
        evaluateAdWasDismissed();
        mVisible = false;
    }

    /**
     * Drops the listener before disposing of the web view, so no callbacks reach the old listener
     * afterward.
     */
    public void dispose() {
        mListener = null;
        mWebViewWrapper.dispose();
    }

    /**
     * Runs script produced by the event processor in this ad's web view.
     */
    @Override
    public void onCallback(final String javaScript) {
        evaluateJavascript(javaScript);
    }

    @Override
    public boolean shouldSkipOpeningUrl(final String url) {
        // Uses the same client check as navigation, and answers false when no listener is set.
        return mListener != null && mListener.contentInterceptedByClient(url);
    }

    @Override
    public void onClose() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    @Override
    public void onSetConsent(final String consent) {
        if (mListener != null) {
            mListener.onSetConsent(consent);
        }
    }

    @Override
    public void setSwipingEnabled(final boolean enabled) {
        if (mListener != null) {
            mListener.onSetSwipingEnabled(enabled);
        }
    }

    @Override
    public void openSignIn() {
        if (mListener != null) {
            mListener.onOpenSignIn();
        }
    }

    /**
     * Builds its own event processor, with a null first argument and no ad. It does not use a
     * separate web view renderer process, and unlike the next constructor it sets no toast
     * presenter.
     */
    public MraidWebViewWrapper(Context context, KeyValueStore keyValueStore, final IUrlDownloadQueue urlDownloadQueue) {
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(urlDownloadQueue)), null, false);
    }

    public MraidWebViewWrapper(Context context, KeyValueStore keyValueStore, final IUrlDownloadQueue urlDownloadQueue, boolean useWebViewRendererProcess) {
        this(context, new RichieMraidEventProcessor(null, keyValueStore, new MraidNativeRequest(urlDownloadQueue)), null, useWebViewRendererProcess);
        // The toast presenter is attached after this() returns, because the processor is created
        // inside the delegated constructor call.
        mEventProcessor.setToastPresenter(new RichieMraidEventProcessor.ToastPresenter(context));
    }

    /**
     * Lets the JavaScript interface callback reach the private onJavascriptEvent.
     */
    static void invokeJavascriptEvent(final MraidWebViewWrapper mraidWebViewWrapper, final String category, final String action, final String data) {
        mraidWebViewWrapper.onJavascriptEvent(category, action, data);
    }

}
