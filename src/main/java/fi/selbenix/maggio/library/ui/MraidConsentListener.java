/*
 * Receives callbacks from an MRAID web view wrapper and acts on two of them: onClose runs the
 * supplied close callback, and onSetConsent parses a consent JSON message and hands the extracted
 * consent strings and keys to PrivacyPolicyConsent. The remaining callbacks do nothing. The ones
 * that return a value decline to intercept, override or open anything, so the web view keeps its
 * default handling. The JSON key names are kept in instance fields and read through getters.
 */
package fi.selbenix.maggio.library.ui;

import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import fi.selbenix.ads.MraidWebViewWrapper;
import fi.selbenix.common.Log;
import fi.selbenix.maggio.library.model.PrivacyPolicyConsent;

import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MraidConsentListener implements MraidWebViewWrapper.Listener {
    private final Function0 onCloseCallback;
    /**
     * May be null, in which case consent messages are parsed but discarded.
     */
    private final PrivacyPolicyConsent privacyPolicyConsent;

    public MraidConsentListener(PrivacyPolicyConsent privacyPolicyConsent, Function0 onCloseCallback) {
        Intrinsics.checkNotNullParameter(onCloseCallback, "onCloseCallback");
        this.privacyPolicyConsent = privacyPolicyConsent;
        this.onCloseCallback = onCloseCallback;
    }

    /**
     * Key names expected in the consent JSON: the consent object itself, the two consent strings
     * inside it, and the array of keys.
     */
    private final String CONSENT_KEY = "consent";
    private final String IAB_KEY = "iabTcString";
    private final String US_KEY = "iabUsString";
    private final String KEYS_KEY = "keys";

    @Override 
    public void onClose() {
        this.onCloseCallback.invoke();
    }

    @Override 
    public boolean contentInterceptedByClient(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // Returning false leaves all content handling to the web view.
        return false;
    }

    @Override 
    public void onHideCustomView() {
    }

    @Override 
    public void onLinkClicked(String url) {
    }

    @Override 
    public void onOpenSignIn() {
    }

    @Override 
    public void onWebViewLoaded(boolean success) {
    }

    @Override 
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
        // Returning null means the web view loads the request itself.
        return null;
    }

    @Override 
    public boolean skipOverrideUrlLoading(View webView, String url) {
        Intrinsics.checkNotNullParameter(webView, "webView");
        Intrinsics.checkNotNullParameter(url, "url");
        return false;
    }

    public final String getCONSENT_KEY() {
        return this.CONSENT_KEY;
    }

    public final String getIAB_KEY() {
        return this.IAB_KEY;
    }

    public final String getKEYS_KEY() {
        return this.KEYS_KEY;
    }

    public final String getUS_KEY() {
        return this.US_KEY;
    }

    @Override 
    public void onConsoleMessage(String message) {
    }

    @Override 
    public void onEventReceived(String service, String message) {
    }

    @Override 
    public void onPageCommitVisible(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");
    }

    @Override 
    public void onProgressChanged(WebView view, int progress) {
        Intrinsics.checkNotNullParameter(view, "view");
    }

    @Override 
    public void onSetConsent(String consentJson) {
        Intrinsics.checkNotNullParameter(consentJson, "consentJson");
        try {
            // Expected input shape, for example
            // {"consent":{"iabTcString":"A","iabUsString":"B","keys":["k1","k2"]}}, which yields
            // "A", "B" and the list [k1, k2].
            JSONObject json = new JSONObject(consentJson);
            // A message without a consent entry is ignored silently, leaving the stored consent
            // untouched.
            if (!json.has(getCONSENT_KEY())) {
                return;
            }
            JSONObject consent = json.getJSONObject(getCONSENT_KEY());
            // Missing strings default to empty rather than null, so setConsentData always receives
            // non-null strings.
            String iabTcString = consent.optString(getIAB_KEY(), "");
            String usTcString = consent.optString(getUS_KEY(), "");
            JSONArray optKeysArray = consent.optJSONArray(getKEYS_KEY());
            JSONArray keysArray = optKeysArray;
            // A missing or non-array keys entry becomes an empty array rather than an error.
            if (optKeysArray == null) {
                keysArray = new JSONArray();
            }
            // The keys are copied element by element into an array and then into a list; a keys
            // array of length 0 gives an empty list.
            String[] keyStrings = new String[keysArray.length()];
            int length = keyStrings.length;
            for (int i = 0; i < length; i++) {
                keyStrings[i] = keysArray.getString(i);
            }
            List<String> keys = ArraysKt.toList(keyStrings);
            PrivacyPolicyConsent privacyPolicyConsent = this.privacyPolicyConsent;
            if (privacyPolicyConsent != null) {
                Intrinsics.checkNotNullExpressionValue(iabTcString, "iabTcString");
                Intrinsics.checkNotNullExpressionValue(usTcString, "usTcString");
                privacyPolicyConsent.setConsentData(iabTcString, usTcString, keys);
            }
        } catch (Exception e) {
            // Any parse failure, such as malformed JSON or a consent value that is not an object,
            // is only logged, and nothing is passed on to the consent model.
            Log.error(e.toString());
        }
    }

    @Override 
    public void onSetSwipingEnabled(boolean enabled) {
    }

    @Override 
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(customViewCallback, "callback");
    }

    @Override 
    public boolean onShowFileChooser(ValueCallback<Uri[]> valueCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        // Returning false means no file chooser is shown.
        return false;
    }

    @Override 
    public void onWebViewLoadFailed(int errorCode, String description, String failingUrl) {
    }
}
