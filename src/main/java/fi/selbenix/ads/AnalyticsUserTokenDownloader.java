/*
 * Fetches a user token over the app's networking and reports it to the single TokenListener set
 * beforehand. mIsFetching keeps one request in flight: a call made meanwhile returns at once, and
 * the listener set when the request completes hears its one result. A token counts only on HTTP
 * 200 with a non-empty "token" value in the JSON body.
 */
package fi.selbenix.ads;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import fi.selbenix.ads.interfaces.IAnalyticsUserTokenDownloader;
import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.Log;
import fi.selbenix.common.urldownload.URLDownload;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad backend for a user token: GET of the token URL answers {"token": "..."}. One request
 * runs at a time; calls made meanwhile wait for its answer.
 */
class AnalyticsUserTokenDownloader implements IAnalyticsUserTokenDownloader {
    private final IAppdataNetworking mNetworking;
    @Nullable private final URL mTokenUrl;
    /**
     * Must be set before fetchUserToken, which calls it without a null check.
     */
    private TokenListener mTokenListener;
    private boolean mIsFetching;

    /** Without a URL (no ad backend configured) every fetch fails. */
    AnalyticsUserTokenDownloader(@NonNull IAppdataNetworking networking, @Nullable URL tokenUrl) {
        mNetworking = networking;
        mTokenUrl = tokenUrl;
    }

    @Override
    public void setTokenListener(TokenListener tokenListener) {
        mTokenListener = tokenListener;
    }

    @Override
    public void fetchUserToken() {
        if (mIsFetching) {
            return;
        }
        if (mTokenUrl == null) {
            Log.error("No ad backend endpoint, cannot get a user token.");
            // Fails synchronously, inside this call, unlike the network path.
            mTokenListener.onFailedTokenDownload();
            return;
        }
        mIsFetching = true;
        final URLDownload download = mNetworking.downloadToMemory(mTokenUrl);
        download.setCanTryResume(false);
        download.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload completed, boolean isSuccessful, Exception exception) {
                // Cleared before the listener runs, so a listener may start a new fetch at once.
                mIsFetching = false;
                // Any other status, even another 2xx, counts as failure.
                final String token = isSuccessful && completed.getHttpStatusCode() == 200
                    ? parseToken(completed.getResponseAsUTF8String()) : null;
                if (token != null) {
                    mTokenListener.onReceivedToken(token);
                } else {
                    Log.error("User token download failed, status " + completed.getHttpStatusCode());
                    mTokenListener.onFailedTokenDownload();
                }
            }
        });
        mNetworking.queueDownload(download);
    }

    @Nullable
    private static String parseToken(@Nullable String response) {
        if (response == null) {
            return null;
        }
        try {
            final String token = new JSONObject(response).optString("token");
            // A missing token gives an empty string and is treated as failure, so {} and
            // {"token":""} both fail.
            return token.isEmpty() ? null : token;
        } catch (JSONException e) {
            Log.error(e);
            return null;
        }
    }
}
