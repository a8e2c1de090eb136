/*
 * Performs an HTTP request described by a JSON object and reports the outcome as a JSON string.
 * handleNativeRequest reads "url" and an optional "options" object holding "method", "body" and
 * "headers", configures an in-memory download from them and queues it. When the download finishes,
 * wrapResponse turns the result into either a response object or an error object, which is passed
 * to the callback.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class MraidNativeRequest {

    private final IUrlDownloadQueue mDownloadQueue;

    public MraidNativeRequest(IUrlDownloadQueue downloadQueue) {
        mDownloadQueue = downloadQueue;
    }

    @Nullable
    private static String wrapResponse(boolean wasSuccessful, int statusCode, String body) {
        if (wasSuccessful)
            try {
                JSONObject response = new JSONObject();
                response.put("status", statusCode);
                response.put("body", body);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("response", response);
                return jsonObject.toString();
            } catch (JSONException jse) {
                Log.error(jse);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("error", "could not create response json");
                    return obj.toString();
                } catch (JSONException e2) {
                    Log.error(e2);
                    return null;
                }
            }
        else {
            try {
                JSONObject obj = new JSONObject();
                obj.put("error", "network error");
                return obj.toString();
            } catch (JSONException e2) {
                Log.error(e2);
                return null;
            }
        }
    }

    public void handleNativeRequest(@NonNull JSONObject object, @NonNull final Callback callback) {
        String urlString = object.optString("url");
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.error(e);
            // A missing or unparsable url ends the request here, and the callback is never
            // invoked.
            return;
        }

        final URLDownload download = mDownloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        JSONObject nrOptions = object.optJSONObject("options");
        if (nrOptions == null) {
            nrOptions = new JSONObject();
        }
        String requestMethod = nrOptions.optString("method");
        if (requestMethod != null) {
            // Only GET, POST and DELETE are mapped, matched case-sensitively; any other value
            // leaves the download's own default method.
            switch (requestMethod) {
                case "GET":
                    download.setRequestMethod(URLDownload.RequestMethod.GET);
                    break;
                case "POST":
                    download.setRequestMethod(URLDownload.RequestMethod.POST);
                    break;
                case "DELETE":
                    download.setRequestMethod(URLDownload.RequestMethod.DELETE);
                    break;
            }
        }
        String body = nrOptions.optString("body");
        if (body != null) {
            download.setBytesToUpload(body.getBytes());
        }
        JSONObject headers = nrOptions.optJSONObject("headers");
        if (headers != null) {
            Iterator<String> headerKeys = headers.keys();
            while (headerKeys.hasNext()) {
                String key = headerKeys.next();
                // optString gives each header value in its string form, so numeric values are sent
                // as text.
                download.setRequestHeader(key, headers.optString(key));
            }
        }

        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(@NonNull URLDownload completedDownload, boolean wasSuccessful, @Nullable Exception error) {
                String wrappedResponse = wrapResponse(wasSuccessful, completedDownload.getHttpStatusCode(), completedDownload.getResponseAsUTF8String());
                // Called for both success and failure with the wrapped string, which may be null.
                callback.onCompletion(wrappedResponse);
            }
        });

        mDownloadQueue.queueDownload(download);
    }

    public interface Callback {
        void onCompletion(@Nullable String response);
    }
}
