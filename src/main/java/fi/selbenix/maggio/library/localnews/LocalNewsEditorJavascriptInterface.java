/*
 * Receives JSON messages from a web page through a WebView JavaScript bridge. A message named
 * "save_local_feed_id_list" becomes a listener call carrying the feed id array. Parsing runs on
 * the calling thread, but the listener always runs on the main thread through a handler bound to
 * the main looper. Messages with other names are logged as warnings, and malformed JSON is logged
 * as an error.
 */
package fi.selbenix.maggio.library.localnews;

import kotlin.jvm.internal.Intrinsics;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import fi.selbenix.common.Log;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalNewsEditorJavascriptInterface {
    private final Handler handler;
    private final Listener listener;

    public LocalNewsEditorJavascriptInterface(Listener listener) {
        Intrinsics.checkNotNullParameter(listener, "listener");
        this.listener = listener;
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Expects the form {"name": ..., "payload": {"feed_id_list": [...]}}. A missing key throws
     * JSONException, which is caught and logged, and then the listener is not called.
     */
    @JavascriptInterface
    public final void postMessage(String json) {
        Intrinsics.checkNotNullParameter(json, "json");
        try {
            JSONObject jSONObject = new JSONObject(json);
            if (Intrinsics.areEqual(jSONObject.get("name"), "save_local_feed_id_list")) {
                JSONArray jsonIds = jSONObject.getJSONObject("payload").getJSONArray("feed_id_list");
                String[] stringArray = new String[jsonIds.length()];
                int n = 0;
                int n2 = stringArray.length;
                while (n < n2) {
                    int index = n++;
                    String id = jsonIds.getString(index);
                    Intrinsics.checkNotNullExpressionValue(id, "jsonIds.getString(it)");
                    stringArray[index] = id;
                }
                // Bridge calls arrive off the main thread, so the listener call is posted to the
                // main looper.
                this.handler.post(() -> LocalNewsEditorJavascriptInterface.postMessage$lambda$0(this, stringArray));
            } else {
                String message = "Cannot handle JSON: ".concat(json);
                Log.warn(message);
            }
        }
        catch (JSONException jSONException) {
            Log.error(jSONException);
        }
    }

    private static final void postMessage$lambda$0(LocalNewsEditorJavascriptInterface localNewsEditorJavascriptInterface, String[] stringArray) {
        localNewsEditorJavascriptInterface.listener.onSaveIdList(stringArray);
    }

    public static interface Listener {
        public void onSaveIdList(String[] ids);
    }
}
