/*
 * Sends login, forgot-password and registration requests and turns their HTTP results into
 * listener callbacks. Authentication goes through a content service from the distribution service
 * provider, with the username and password sent as a Basic authorization header. Its static
 * completion handler writes either a bearer token or Basic credentials, plus the username, into
 * the given user profile, stores product access data and records sign-in analytics.
 * Forgot-password and registration each build a JSON POST on the download queue, attach a listener
 * that parses the body with Gson, and then queue it. Both successful and failed requests are
 * reported through the listener.
 */
package fi.selbenix.maggio.library.login.network;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.Event;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.networking.NetworkUtils;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider;
import fi.selbenix.editions.internal.provider.IDistributionServiceProvider;
import fi.selbenix.maggio.library.UserProfile;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.model.AppDebugInfoProvider;
import fi.selbenix.maggio.library.model.AppDebugInfoProviderHolder;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginViewServiceHelper {

    /**
     * Receives the outcome of performAuthenticationRequest as SUCCESS, UNAUTHORIZED or ERROR,
     * together with the download that produced it.
     */
    public interface AuthenticationListener {

        void onAuthenticationFinished(AuthenticationResult result);
    }

    /**
     * Receives the parsed forgot-password response, or null when the status was not accepted or
     * the body could not be parsed.
     */
    public interface ForgotPasswordListener {

        void onForgotPasswordFinished(ForgotPasswordResponse response);
    }

    /**
     * Receives the parsed registration response, or null under the same conditions as the
     * forgot-password listener.
     */
    public interface RegistrationListener {

        void onRegistrationFinished(RegistrationResponse response);
    }

    /**
     * Key in the authentication response JSON whose string value becomes the profile's token
     * authorization.
     */
    private final static String MAGGIO_BEARER_TOKEN_KEY = "maggio_bearer_token";
    /**
     * Creates and runs the forgot-password and registration requests; authentication does not go
     * through this queue.
     */
    private final IUrlDownloadQueue mUrlDownloadQueue;
    /**
     * Receives the product_access part of a token login response.
     */
    private final ProductAccessInformationProvider mProductAccessInformationProvider;
    /**
     * Asked for a content service on every authentication call.
     */
    private final IDistributionServiceProvider mDistributionServiceProvider;

    public LoginViewServiceHelper(
        IUrlDownloadQueue urlDownloadQueue,
        ProductAccessInformationProvider productAccessInformationProvider,
        IDistributionServiceProvider distributionServiceProvider
    ) {
        mUrlDownloadQueue = urlDownloadQueue;
        mProductAccessInformationProvider = productAccessInformationProvider;
        mDistributionServiceProvider = distributionServiceProvider;
    }

    /**
     * Only success with HTTP 200 counts as a login; every other status goes to postLoginError with
     * no preset type, so that method classifies it. On 200, a bearer token in the body wins;
     * without one, the supplied username and password are stored as Basic authorization; without
     * those as well, the result is UNAUTHORIZED.
     */
    private static void onAuthenticationRequestFinished(
        URLDownload download,
        boolean success,
        Throwable exception,
        UserProfile currentUserProfile,
        String username,
        String password,
        AuthenticationListener listener,
        ProductAccessInformationProvider productAccessInformationProvider
    ) {
        // Read before the branch because the failure path needs the status to tell 401 apart from
        // other errors.
        int httpStatusCode = download.getHttpStatusCode();
        String productAccessInfo = null;

        // Authentication requests should only succeed with 200 HTTP code
        boolean isAuthenticationSuccessful = success && httpStatusCode == 200;

        if (isAuthenticationSuccessful) {
            final byte[] responseBytes = download.getDownloadedBytes();
            final String responseString = new String(responseBytes, Charset.forName("UTF-8"));

            // Extract Maggio bearer token
            final JSONObject authTokenRequest = getJSONResponse(responseString);
            // A body that is not a JSON object gives null here, and getAuthToken turns that or a
            // missing key into a null token, so both cases fall through to the Basic-authorization
            // check.
            final String tokenAuthorization = getAuthToken(authTokenRequest);
            final LibraryAnalytics libraryAnalytics = LibraryAnalytics.INSTANCE;
            // Sign-in state and the success event are recorded before the token check, so they are
            // written even when the code below ends in UNAUTHORIZED.
            libraryAnalytics.setSignedIn(true);
            AppDebugInfoProvider appDebugInfoProvider = AppDebugInfoProviderHolder.INSTANCE.getAppDebugInfoProvider();
            // The holder returns null until some code calls setAppDebugInfoProvider.
            if (appDebugInfoProvider != null) {
                appDebugInfoProvider.setSignedIn(true);
            }
            libraryAnalytics.write(Event.create("Sign in successful"));
            if (tokenAuthorization != null) {
                try {
                    // The array is rewrapped under the same single key, so only
                    // {"product_access":[...]} is stored and the other response fields are
                    // dropped. If the array is absent the failure is only logged, and null is
                    // passed to the provider.
                    JSONArray productAccessData = authTokenRequest.getJSONArray("product_access");
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("product_access", productAccessData);
                    productAccessInfo = jsonObject1.toString();
                } catch (Exception exception2) {
                    Log.warn("Couldn't get product access info: " + exception2);
                }

                currentUserProfile.setTokenAuthorization(tokenAuthorization);

                // Store product access info also
                productAccessInformationProvider.setProductAccessInformation(productAccessInfo);
            } else if (username != null && password != null) {
                // Fallback for a 200 response without a token; it uses the same encoding that was
                // sent in the request header.
                currentUserProfile.setBasicAuthorization(NetworkUtils.encodeBasicAuthorization(username, password));
            } else {
                // The explicit UNAUTHORIZED type overrides any status-based choice, and the return
                // keeps the username write and success callback from running.
                postLoginError(download, listener, httpStatusCode, AuthenticationResult.ResultType.UNAUTHORIZED);
                return;
            }
            // Ensure username is stored also
            currentUserProfile.setUserName(username);
            // The success result carries no response text, unlike every error result.
            listener.onAuthenticationFinished(new AuthenticationResult(AuthenticationResult.ResultType.SUCCESS, null, download));
        } else {
            // Passing null lets postLoginError choose between UNAUTHORIZED and ERROR from the
            // status and body.
            postLoginError(download, listener, httpStatusCode, null);
        }
    }

    /**
     * An explicit resultType wins. Otherwise a 401 with a non-empty body is UNAUTHORIZED, and
     * anything else is ERROR: for example a 401 with zero bytes, or a 500. Each result carries the
     * body as UTF-8 text and the download.
     */
    private static void postLoginError(
        URLDownload download,
        AuthenticationListener listener,
        int httpStatusCode,
        AuthenticationResult.ResultType resultType
    ) {
        if (resultType != null) {
            listener.onAuthenticationFinished(new AuthenticationResult(
                resultType,
                download.getResponseAsUTF8String(),
                download
            ));
        } else if (download.getDownloadedBytes().length > 0 && httpStatusCode == 401) {
            listener.onAuthenticationFinished(new AuthenticationResult(
                AuthenticationResult.ResultType.UNAUTHORIZED,
                download.getResponseAsUTF8String(),
                download
            ));
        } else {
            listener.onAuthenticationFinished(new AuthenticationResult(
                AuthenticationResult.ResultType.ERROR,
                download.getResponseAsUTF8String(),
                download
            ));
        }
    }

    /**
     * Returns at once; the result arrives later through the listener. The username and password
     * are captured by the callback so that the Basic fallback can store them.
     */
    public void performAuthenticationRequest(String username, String password, UserProfile currentUserProfile, AuthenticationListener listener) {
        mDistributionServiceProvider.newContentService().performAuthenticateRequestWithBasicAuthorization(
            NetworkUtils.encodeBasicAuthorization(username, password),
            (download, success, exception) -> onAuthenticationRequestFinished(
                download,
                success,
                exception,
                currentUserProfile,
                username,
                password,
                listener,
                mProductAccessInformationProvider
            )
        );
    }

    /**
     * Posts the email, serialized by Gson from a ForgotPasswordRequest, as a UTF-8 JSON body. The
     * listener receives the parsed reply only for status 200, 201 or 206.
     */
    public void performForgotPasswordRequest(String email, String url, ForgotPasswordListener listener) {
        URL validUrl = URLDownload.getUrlFromString(url);
        if (validUrl == null) {
            // Thrown to the caller synchronously, before anything is queued, rather than reported
            // through the listener.
            throw new IllegalStateException("Invalid URL.");
        }

        final URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(validUrl);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");
        final ForgotPasswordRequest forgotPasswordRequest = new ForgotPasswordRequest(email);
        final Gson gson = new GsonBuilder().create();
        final String requestJson = gson.toJson(forgotPasswordRequest);
        urlDownload.setBytesToUpload(requestJson.getBytes(Charset.forName("UTF-8")));
        urlDownload.setListener(new URLDownload.Listener() {

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                int httpStatusCode = download.getHttpStatusCode();

                // Success code is 200 OK, 201 Created or 206 Partial Content.
                boolean responseWasOK = success && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206);

                if (responseWasOK) {
                    final byte[] responseBytes = download.getDownloadedBytes();
                    final String responseString = new String(responseBytes, Charset.forName("UTF-8"));

                    final Gson gson = new GsonBuilder().create();
                    ForgotPasswordResponse forgotPasswordResponse = null;
                    try {
                        // Malformed JSON is caught and logged, leaving the response null; Gson
                        // also returns null for an empty body.
                        forgotPasswordResponse = gson.fromJson(responseString, ForgotPasswordResponse.class);
                    } catch (JsonParseException parseException) {
                        Log.warn("Couldn't parse forgot password response: " + parseException);
                    }

                    listener.onForgotPasswordFinished(forgotPasswordResponse);
                } else {
                    // A failed download or any other status, such as 404, also yields null, so the
                    // listener cannot tell it from a parse failure.
                    listener.onForgotPasswordFinished(null);
                }
            }
        });
        // Written before queueing, so the event is recorded even if the request later fails.
        LibraryAnalytics.INSTANCE.write(Event.create("Forgot password request started"));
        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    /**
     * Same flow as the forgot-password request, but the body is the form map turned into a flat
     * JSON object.
     */
    public void performRegisterUserRequest(HashMap<String, String> registerForm, String url, RegistrationListener listener) {
        URL validUrl = URLDownload.getUrlFromString(url);
        if (validUrl == null) {
            throw new IllegalStateException("Invalid URL.");
        }

        final URLDownload urlDownload = mUrlDownloadQueue.getUrlDownloadFactory().downloadToMemory(validUrl);
        urlDownload.setRequestMethod(URLDownload.RequestMethod.POST);
        urlDownload.setContentType("application/json");
        // Each map entry becomes a string member; for example, a form mapping "a" to "1" uploads
        // {"a":"1"}.
        JSONObject jsonobj = new JSONObject(registerForm);
        final String jsonString = jsonobj.toString();
        urlDownload.setBytesToUpload(jsonString.getBytes(Charset.forName("UTF-8")));
        urlDownload.setListener(new URLDownload.Listener() {

            @Override
            public void onCompletion(URLDownload download, boolean success, Exception exception) {
                int httpStatusCode = download.getHttpStatusCode();

                // Success code is 200 OK, 201 Created or 206 Partial Content.
                boolean responseWasOK = success && (httpStatusCode == 200 || httpStatusCode == 201 || httpStatusCode == 206);

                if (responseWasOK) {
                    final byte[] responseBytes = download.getDownloadedBytes();
                    final String responseString = new String(responseBytes, Charset.forName("UTF-8"));

                    final Gson gson = new GsonBuilder().create();
                    RegistrationResponse registrationResponse = null;
                    try {
                        registrationResponse = gson.fromJson(responseString, RegistrationResponse.class);
                    } catch (JsonParseException parseException) {
                        Log.warn("Couldn't parse registration response: " + parseException);
                    }

                    // The listener receives an object whose getters read its nested credentials
                    // and result objects.
                    listener.onRegistrationFinished(registrationResponse);
                } else {
                    listener.onRegistrationFinished(null);
                }
            }
        });
        LibraryAnalytics.INSTANCE.write(Event.create("Registration request started"));
        mUrlDownloadQueue.queueDownload(urlDownload);
    }

    /**
     * Any JSONException, such as a missing key, is swallowed, so callers only need to check for
     * null.
     */
    private static String getAuthToken(JSONObject authTokenRequest) {
        String authToken = null;

        if (authTokenRequest != null) {
            try {
                authToken = authTokenRequest.getString(MAGGIO_BEARER_TOKEN_KEY);
            } catch (JSONException e) {
                // Ignore and return null if can't be found
            }
        }

        return authToken;
    }

    /**
     * The text must be a JSON object; invalid text, an empty string or a top-level array throws
     * JSONException, which becomes null.
     */
    private static JSONObject getJSONResponse(String jsonString) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            // Ignore and return null if jsonString isn't valid JSON string.
            return null;
        }

        return jsonObject;
    }
}
