/*
 * Routes the messages a web page posts, by name, to the code that carries them out: links and
 * video go to system intents, closing and app requests go to AppEvents, ad analytics and clicks go
 * to the ad manager, and text goes to a toast. Key-value and HTTP requests are parsed as JSON and
 * answered by building a JavaScript call that carries the quoted callback id back through the
 * callback handler. The ad manager, store and request maker are fixed at construction. The four
 * other collaborators are set later and may be null; a message whose collaborator is unset is
 * dropped without notice.
 */
package fi.selbenix.ads;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Carries out what a page asks of the app through window.RichieAndroidJSI.messageReceived(name,
 * data, url). Names handled here:
 * <ul>
 * <li>mraid.open (url, or data) opens a link, mraid.playVideo plays one, mraid.close closes;</li>
 * <li>richie.analyticsevent (data: {"notificationType": ..., ...}) records an ad event;</li>
 * <li>richie.setSwipingEnabled (data: "true"/"false"), richie.openSignIn, richie.setConsent
 * (data: consent JSON) go to the app;</li>
 * <li>richie.showToast (data: text);</li>
 * <li>richie.setValue (data: {"key","value","maxAge"?}) and richie.getValue (data: {"key",
 * "callbackId"}) use the key-value store, answering richie.sdk.valueForKey(callbackId, value);</li>
 * <li>richie.nativeRequest (data: {"callbackId","url","options"}) makes an HTTP request for the
 * page, answering richie.sdk.nativeRequestCompleted(callbackId, response).</li>
 * </ul>
 */
public class RichieMraidEventProcessor {
    /**
     * Replies to the page travel through this; while none is set, replies to getValue and
     * nativeRequest are lost.
     */
    public interface CallbackHandler {
        /** Runs the script in the page. */
        void onCallback(String javaScript);
    }

    /**
     * Returning true takes over an mraid.open link, so neither a click event is recorded nor the
     * system asked to open it.
     */
    public interface UrlInterceptor {
        boolean shouldSkipOpeningUrl(String url);
    }

    public interface AppEvents {
        void onClose();

        void onSetConsent(String consent);

        void setSwipingEnabled(boolean enabled);

        void openSignIn();
    }

    /**
     * Shows text a page sends as a short toast in the context given here.
     */
    public static class ToastPresenter {
        private final Context mContext;

        public ToastPresenter(Context context) {
            mContext = context;
        }

        void show(String message) {
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
        }
    }

    @Nullable private final AdManagerInternal mAdManager;
    private final KeyValueStore mKeyValueStore;
    private final MraidNativeRequest mNativeRequest;
    /**
     * The four fields below can be replaced by their setters at any time, so each is checked for
     * null where it is used.
     */
    @Nullable private CallbackHandler mCallbackHandler;
    @Nullable private UrlInterceptor mUrlInterceptor;
    @Nullable private AppEvents mAppEvents;
    @Nullable private ToastPresenter mToastPresenter;

    /** Without an ad manager (pages that are not ads), ad events are not recorded. */
    RichieMraidEventProcessor(@Nullable AdManagerInternal adManager, KeyValueStore keyValueStore, MraidNativeRequest nativeRequest) {
        mAdManager = adManager;
        mKeyValueStore = keyValueStore;
        mNativeRequest = nativeRequest;
    }

    public void setCallbackHandler(@Nullable CallbackHandler callbackHandler) {
        mCallbackHandler = callbackHandler;
    }

    public void setUrlInterceptor(@Nullable UrlInterceptor urlInterceptor) {
        mUrlInterceptor = urlInterceptor;
    }

    public void setAppEvents(@Nullable AppEvents appEvents) {
        mAppEvents = appEvents;
    }

    public void setToastPresenter(@Nullable ToastPresenter toastPresenter) {
        mToastPresenter = toastPresenter;
    }

    /**
     * A null name is ignored. An empty adIdentifier skips ad events but not the other actions. For
     * mraid.open and mraid.playVideo the url argument wins over data, so a page may send the link
     * either way.
     */
    public void handleEventMessage(@Nullable String name, @Nullable String data, @Nullable String url,
                                   @NonNull String adIdentifier, @NonNull Context context) {
        if (name == null) {
            return;
        }
        switch (name) {
            case "mraid.open":
                postMraidOpenUrl(url != null ? url : data, adIdentifier, context);
                break;
            case "mraid.playVideo":
                final String videoUrl = url != null ? url : data;
                if (videoUrl != null) {
                    MraidSystemEvents.openUrl(videoUrl, "video/*", context);
                }
                break;
            case "mraid.close":
                if (mAppEvents != null) {
                    mAppEvents.onClose();
                }
                break;
            case "richie.analyticsevent":
                // An empty identifier means the page is not tied to an ad, so no event is
                // recorded.
                if (mAdManager != null && !adIdentifier.isEmpty()) {
                    mAdManager.addAdAnalyticsEvent(adIdentifier, data);
                }
                break;
            case "richie.setSwipingEnabled":
                if (mAppEvents != null) {
                    // parseBoolean gives true only for "true" in any letter case; null or any
                    // other text turns swiping off.
                    mAppEvents.setSwipingEnabled(Boolean.parseBoolean(data));
                }
                break;
            case "richie.openSignIn":
                if (mAppEvents != null) {
                    mAppEvents.openSignIn();
                }
                break;
            case "richie.setConsent":
                if (mAppEvents != null) {
                    mAppEvents.onSetConsent(data);
                }
                break;
            case "richie.showToast":
                if (mToastPresenter != null && data != null) {
                    mToastPresenter.show(data);
                }
                break;
            case "richie.setValue":
            case "richie.getValue":
            case "richie.nativeRequest":
                // All three carry JSON data, so they share the parsing in handleDataRequest.
                handleDataRequest(name, data);
                break;
            default:
                Log.debug("Event not handled by the SDK: " + name);
                break;
        }
    }

    private void handleDataRequest(@NonNull String name, @Nullable String data) {
        final JSONObject request;
        try {
            // Null data becomes an empty string, which the JSON parser rejects, so a request
            // without data is logged and dropped.
            request = new JSONObject(data != null ? data : "");
        } catch (JSONException e) {
            Log.error("Bad data for " + name + ": " + data);
            return;
        }
        // quote turns the id into a JSON string literal that can go straight into the script: abc
        // becomes "abc", and a missing id becomes "".
        final String callbackId = JSONObject.quote(request.optString("callbackId"));
        if ("richie.nativeRequest".equals(name)) {
            // The response is inserted unquoted, so it is read by the page as a script expression,
            // such as a JSON object.
            mNativeRequest.handleNativeRequest(request, response ->
                callback("richie.sdk.nativeRequestCompleted(" + callbackId + "," + response + ")"));
            return;
        }
        final String key = request.optString("key");
        if ("richie.setValue".equals(name)) {
            // A JSON null stores null; any other value is stored as its string form, so the number
            // 5 is stored as "5".
            final String value = request.isNull("value") ? null : request.optString("value");
            if (request.has("maxAge")) {
                // optDouble gives NaN when maxAge is present but not a number, and that NaN is
                // passed on to the store.
                mKeyValueStore.set(key, value, request.optDouble("maxAge"));
            } else {
                mKeyValueStore.set(key, value);
            }
        } else {
            // Only three names reach this method, so any name that gets here is richie.getValue.
            final String value = mKeyValueStore.get(key);
            // A value goes back as a quoted JS string and a null as the literal null, giving for
            // example richie.sdk.valueForKey("cb1",null).
            callback("richie.sdk.valueForKey(" + callbackId + "," + (value != null ? JSONObject.quote(value) : "null") + ")");
        }
    }

    /**
     * Without a handler the script is dropped.
     */
    private void callback(@NonNull String javaScript) {
        if (mCallbackHandler != null) {
            mCallbackHandler.onCallback(javaScript);
        }
    }

    /**
     * Opens the link outside the app unless the page's owner takes it; an ad's link counts as a
     * click.
     */
    public void postMraidOpenUrl(@Nullable String url, @NonNull String adIdentifier, @NonNull Context context) {
        // A null URL, or one the interceptor claims, stops here, before any click is counted.
        if (url == null) {
            return;
        }
        if (mUrlInterceptor != null && mUrlInterceptor.shouldSkipOpeningUrl(url)) {
            return;
        }
        // The click is counted only after the interceptor has let the link through, and only for
        // an ad page.
        if (mAdManager != null && !adIdentifier.isEmpty()) {
            mAdManager.addAdClickEvent(adIdentifier, url);
        }
        // No MIME type is given, so whichever app handles the URL's scheme opens it.
        MraidSystemEvents.openUrl(url, null, context);
    }
}
