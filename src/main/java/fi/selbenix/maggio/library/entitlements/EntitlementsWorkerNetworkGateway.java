/*
 * Sends entitlement requests to the worker URL and turns the replies into a Single of the parsed
 * response paired with the raw body. The public entitlements method builds the request first,
 * appending a jwt query parameter and auth headers as needed. It then wraps the request in a
 * Single that queues the download and maps the completion to success or error. Any URI or URL
 * error while building the request is rethrown unchecked from entitlements itself, not through the
 * Single.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.rxjava.Single;
import fi.selbenix.rxjava.SingleEmitter;

import java.net.URI;
import java.net.URL;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

public final class EntitlementsWorkerNetworkGateway {
    private final URL entitlementsWorkerUrl;

    private final IAppdataNetworking appdataNetworking;

    public EntitlementsWorkerNetworkGateway(URL entitlementsWorkerUrl, IAppdataNetworking appdataNetworking) {
        Intrinsics.checkNotNullParameter(entitlementsWorkerUrl, "entitlementsWorkerUrl");
        Intrinsics.checkNotNullParameter(appdataNetworking, "appdataNetworking");
        this.entitlementsWorkerUrl = entitlementsWorkerUrl;
        this.appdataNetworking = appdataNetworking;
    }

    /**
     * Builds a memory download with the bearer token, an optional raw Authorization header and 15
     * second connect and read timeouts.
     */
    private final URLDownload entitlementsRequest(String authorizationToken, String jwt, String authorization) {
        try {
            URI workerURI = this.entitlementsWorkerUrl.toURI();
            URL workerURL = this.entitlementsWorkerUrl;
            // The jwt is added only when it is present and differs from the bearer token, so the
            // same value is not sent twice.
            if (jwt != null && !Intrinsics.areEqual(authorizationToken, jwt)) {
                String queryAppendix = "jwt=" + jwt;
                String it = workerURI.getQuery();
                // An existing query is kept and extended: a query of a=1 with jwt X becomes
                // a=1&jwt=X, and no query gives jwt=X.
                String queryWithJwt = it != null ? it + "&" + queryAppendix : queryAppendix;
                URI uri = workerURI;
                // The multi-argument URI constructor quotes characters that are illegal in each
                // component before the URL is rebuilt.
                URI url = new URI(uri.getScheme(), uri.getAuthority(), uri.getPath(), queryWithJwt, uri.getFragment());
                workerURL = url.toURL();
            }
            URLDownload download = this.appdataNetworking.downloadToMemory(workerURL);
            Intrinsics.checkNotNullExpressionValue(download, "this.appdataNetworking.downloadToMemory(url)");
            if (authorizationToken != null)
                download.setBearerToken(authorizationToken);
            // This value arrives as the alertsToken argument of the public entitlements method and
            // is sent verbatim as the Authorization header.
            if (authorization != null)
                download.setRequestHeader("Authorization", authorization);
            download.setConnectTimeout(15000);
            download.setReadTimeout(15000);
            return download;
        } catch (Throwable throwable) {
            // sneakyThrow returns RuntimeException only so this line can be a throw statement; the
            // original throwable, checked or not, reaches the caller unchanged.
            throw sneakyThrow(throwable);
        }
    }

    public final Single<Pair<EntitlementsWorkerResponse, String>> entitlements(String authorizationToken, String jwt, String alertsToken) {
        // The request is built eagerly here, before any Single exists.
        Single<Pair<EntitlementsWorkerResponse, String>> entitlements = entitlements(entitlementsRequest(authorizationToken, jwt, alertsToken));
        Intrinsics.checkNotNullExpressionValue(entitlements, "entitlements(request)");
        return entitlements;
    }

    private final Single<Pair<EntitlementsWorkerResponse, String>> entitlements(URLDownload request) {
        return Single.create(emitter -> {
            Intrinsics.checkNotNullParameter(request, "download");
            // The listener is attached before queueDownload is called, so the completion cannot
            // fire before the emitter is wired.
            request.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(URLDownload download, boolean succeeded, Exception error) {
                    Intrinsics.checkNotNullParameter(download, "download");
                    String responseString = download.getResponseAsUTF8String();
                    // A missing body is treated as failure regardless of status, wrapping the
                    // download's exception, which may be null.
                    if (responseString == null) {
                        emitter.onError(new Exception(error));
                        return;
                    }
                    // Integer division keeps the whole 2xx range: 200 and 206 give 2 and succeed,
                    // while 304 gives 3 and 401 gives 4, so they error.
                    if (download.getHttpStatusCode() / 100 == 2) {
                        EntitlementsWorkerResponse receivedResponse = EntitlementsWorkerResponse.Companion.response(responseString);
                        if (receivedResponse == null) {
                            emitter.onError(new Exception("could not parse response"));
                            return;
                        }
                        SingleEmitter singleEmitter = emitter;
                        Intrinsics.checkNotNullExpressionValue(singleEmitter, "emitter");
                        // The raw string is passed along with the parsed object so callers can
                        // keep the exact body.
                        singleEmitter.onSuccess(new Pair(receivedResponse, responseString));
                        return;
                    }
                    emitter.onError(new Exception(error));
                }
            });
            // The true flag is passed through to the networking queue unchanged.
            this.appdataNetworking.queueDownload(request, true);
        });
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
