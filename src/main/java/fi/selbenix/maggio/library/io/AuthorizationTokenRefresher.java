/*
 * Refreshes the user's authorization token by POSTing the current authorization header to a
 * refresh endpoint and storing the returned token on the user profile. refresh builds the URL from
 * the endpoint and the identifier supplier, sets up an in-memory download, attaches a listener and
 * queues it. The listener decodes the body as UTF-8, parses it with getJSONResponse, takes the
 * token with getAuthToken and reports the outcome through the completion callback. Completion gets
 * false on every failure path, synchronously for a bad URL or missing authorization and later from
 * the listener otherwise.
 */
package fi.selbenix.maggio.library.io;

import fi.selbenix.common.Log;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.maggio.library.UserProfile;

import java.net.URL;
import java.nio.charset.Charset;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public final class AuthorizationTokenRefresher {
    private final IUrlDownloadQueue downloadQueue;
    private final UserProfile userProfile;
    private final String endpoint;
    /**
     * Invoked once per refresh call, so each request carries the identifier current at that
     * moment.
     */
    private final Function0 authorizationIdentifierProvider;

    public AuthorizationTokenRefresher(IUrlDownloadQueue downloadQueue, UserProfile userProfile, String endpoint, Function0 authorizationIdentifierProvider) {
        Intrinsics.checkNotNullParameter(downloadQueue, "downloadQueue");
        Intrinsics.checkNotNullParameter(userProfile, "userProfile");
        Intrinsics.checkNotNullParameter(authorizationIdentifierProvider, "authorizationIdentifierProvider");
        this.downloadQueue = downloadQueue;
        this.userProfile = userProfile;
        // The endpoint is not null-checked here; any exception while building the URL in refresh
        // is caught there and reported as false.
        this.endpoint = endpoint;
        this.authorizationIdentifierProvider = authorizationIdentifierProvider;
    }

    public final void refresh(final Function1<? super Boolean, Unit> completion) {
        URL url;
        Intrinsics.checkNotNullParameter(completion, "completion");
        try {
            // The endpoint is the distribution service's (m_distribution_service_endpoint). The
            // identifier is concatenated without URL encoding, so characters such as spaces or
            // '&' reach the query string as they stand. A null identifier becomes the text "null".
            url = new URL(new URL(this.endpoint), "auth/v1/refreshtoken?identifier=" + this.authorizationIdentifierProvider.invoke());
        } catch (Exception e) {
            Log.error(e);
            completion.invoke(Boolean.FALSE);
            return;
        }
        URLDownload downloadToMemory = this.downloadQueue.getUrlDownloadFactory().downloadToMemory(url);
        Intrinsics.checkNotNullExpressionValue(downloadToMemory, "this.downloadQueue.urlDo…ory.downloadToMemory(url)");
        downloadToMemory.setRequestMethod(URLDownload.RequestMethod.POST);
        // When there is no authorization, the prepared download is dropped without being queued.
        if (this.userProfile.getAuthorization() != null) {
            downloadToMemory.setRequestHeader("Authorization", this.userProfile.getAuthorization());
        } else {
            Log.error("There is no authorization to be refreshed");
            completion.invoke(Boolean.FALSE);
            return;
        }
        // The listener is attached before queueDownload so it is in place when the queue runs the
        // download.
        downloadToMemory.setListener(new URLDownload.Listener() {
            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                Intrinsics.checkNotNullParameter(download, "download");
                // Only 200 and 206 count as success; any other status, including other 2xx codes
                // such as 204, reports false.
                if (!success || (download.getHttpStatusCode() != 200 && download.getHttpStatusCode() != 206)) {
                    completion.invoke(Boolean.FALSE);
                    return;
                }
                byte[] downloadedBytes = download.getDownloadedBytes();
                Intrinsics.checkNotNullExpressionValue(downloadedBytes, "download.downloadedBytes");
                Charset charset = Charset.forName("UTF-8");
                Intrinsics.checkNotNullExpressionValue(charset, "forName(\"UTF-8\")");
                String body = new String(downloadedBytes, charset);
                // Both helpers pass null along instead of throwing, so an unparsable body or a
                // missing field ends in the false branch below.
                JSONObject response = AuthorizationTokenRefresher.this.getJSONResponse(body);
                String token = AuthorizationTokenRefresher.this.getAuthToken(response);
                if (token != null) {
                    // The token is stored before completion fires, so the callback already sees
                    // the new authorization on the profile.
                    AuthorizationTokenRefresher.this.userProfile.setTokenAuthorization(token);
                    completion.invoke(Boolean.TRUE);
                    return;
                }
                completion.invoke(Boolean.FALSE);
            }
        });
        this.downloadQueue.queueDownload(downloadToMemory);
    }

    /**
     * Returns null for a null body or text that is not a JSON object, rather than throwing.
     */
    private final JSONObject getJSONResponse(String body) {
        JSONObject json = null;
        if (body != null) {
            try {
                json = new JSONObject(body);
            } catch (JSONException e) {
                json = null;
            }
        }
        return json;
    }

    /**
     * A missing "refreshed_token" key makes getString throw JSONException, which is mapped to
     * null.
     */
    private final String getAuthToken(JSONObject json) {
        String token = null;
        if (json != null) {
            try {
                token = json.getString("refreshed_token");
            } catch (JSONException e) {
                token = null;
            }
        }
        return token;
    }
}
