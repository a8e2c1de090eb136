/*
 * Receives JSON messages posted from paywall page script and forwards sign-in, purchase and
 * restore requests to a Listener on the main thread. Parsing happens on the calling thread, and
 * only the extracted strings are handed to the posted tasks.
 */
package fi.selbenix.maggio.library.paywall;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import fi.selbenix.common.Log;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaywallJavascriptInterface {
    /**
     * Bound to the main looper so listener callbacks run there, because WebView invokes
     * JavascriptInterface methods on a background thread rather than the UI thread.
     */
    private final Handler handler;
    private final Listener listener;

    public interface Listener {
        void onRestorePurchases();

        void onSignIn(String str, String str2, String str3);

        void onStartPurchase(String str);
    }

    public PaywallJavascriptInterface(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public final void postMessage(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        // A missing field or malformed JSON throws JSONException, which is only logged, so no
        // listener method is called. For example, a did_sign_in message without userToken produces
        // no onSignIn.
        try {
            JSONObject jSONObject = new JSONObject(json);
            Object obj = jSONObject.get("name");
            if (Intrinsics.areEqual(obj, "did_sign_in")) {
                JSONObject jSONObject2 = jSONObject.getJSONObject("payload");
                final String string = jSONObject2.getString("email");
                final String string2 = jSONObject2.getString("userID");
                final String string3 = jSONObject2.getString("userToken");
                this.handler.post(() -> postMessage$lambda$0(this, string, string2, string3));
                return;
            }
            if (Intrinsics.areEqual(obj, "purchase_iap")) {
                // For purchase_iap the payload is a plain string used as the product identifier,
                // not an object.
                final String string4 = jSONObject.getString("payload");
                this.handler.post(() -> postMessage$lambda$1(this, string4));
                return;
            }
            if (Intrinsics.areEqual(obj, "restore_purchases")) {
                this.handler.post(() -> this.listener.onRestorePurchases());
                return;
            } else {
                // Unknown names are logged with the full message text and otherwise ignored.
                Log.warn("Cannot handle JSON: " + json);
                return;
            }
        } catch (JSONException e) {
            Log.error(e);
        }
    }

    public static final void postMessage$lambda$0(PaywallJavascriptInterface paywallJavascriptInterface, String str, String str2, String str3) {
        Listener listener = paywallJavascriptInterface.listener;
        Intrinsics.checkNotNullExpressionValue(str, "email");
        Intrinsics.checkNotNullExpressionValue(str2, "userId");
        Intrinsics.checkNotNullExpressionValue(str3, "userToken");
        listener.onSignIn(str, str2, str3);
    }

    private static final void postMessage$lambda$1(PaywallJavascriptInterface paywallJavascriptInterface, String str) {
        Listener listener = paywallJavascriptInterface.listener;
        Intrinsics.checkNotNullExpressionValue(str, "productIdentifier");
        listener.onStartPurchase(str);
    }
}
