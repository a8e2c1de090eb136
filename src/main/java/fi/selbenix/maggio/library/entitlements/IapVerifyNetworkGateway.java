/*
 * Sends the app's in-app purchase descriptions to a verification URL and exposes the server's
 * answer as a Single. The public purchasedProducts builds a POST request that carries the
 * descriptions as UTF-8 JSON, adding a bearer token when one is available. It then wraps the
 * queued download in Single.create, so the listener's completion becomes either a success or an
 * error. A success pairs the parsed response with the raw response text, so callers get both.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.urldownload.URLDownload;
import fi.selbenix.rxjava.Single;

import java.net.URL;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IapVerifyNetworkGateway {
    /**
     * Endpoint that every verify request is posted to; it is fixed at construction.
     */
    private final URL iapVerifyUrl;
    private final IAppdataNetworking appdataNetworking;
    private final TokenGateway tokenGateway;

    public IapVerifyNetworkGateway(URL iapVerifyUrl, IAppdataNetworking appdataNetworking, TokenGateway tokenGateway) {
        Intrinsics.checkNotNullParameter(iapVerifyUrl, "iapVerifyUrl");
        Intrinsics.checkNotNullParameter(appdataNetworking, "appdataNetworking");
        Intrinsics.checkNotNullParameter(tokenGateway, "tokenGateway");
        this.iapVerifyUrl = iapVerifyUrl;
        this.appdataNetworking = appdataNetworking;
        this.tokenGateway = tokenGateway;
    }

    @NotNull
    public final Single<Pair<IapVerifyResponse, String>> purchasedProducts(final InAppPurchaseDescriptions requestContent) {
        Intrinsics.checkNotNullParameter(requestContent, "requestContent");
        // The request object, including the token lookup, is built during this call and not later
        // when the returned Single runs.
        return purchasedProducts(entitlementsRequest(requestContent), requestContent);
    }

    private final URLDownload entitlementsRequest(InAppPurchaseDescriptions requestContent) {
        URLDownload request = appdataNetworking.downloadToMemory(iapVerifyUrl);
        Intrinsics.checkNotNullExpressionValue(request, "this.appdataNetworking.d…Memory(this.iapVerifyUrl)");
        request.setRequestMethod(URLDownload.RequestMethod.POST);
        request.setRequestHeader("Content-Type", "application/json");
        String jsonRepresentation = requestContent.jsonRepresentation();
        byte[] bytes = jsonRepresentation.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        request.setBytesToUpload(bytes);

        // The token is read once per request. A null token leaves the request with no bearer
        // token, while the JSON body and headers are set either way.
        String token = tokenGateway.getToken();

        if (token != null) {
            request.setBearerToken(token);
        }

        return request;
    }

    private final Single<Pair<IapVerifyResponse, String>> purchasedProducts(final URLDownload request, final InAppPurchaseDescriptions requestContent) {
        // Each emitter ends with exactly one onSuccess or onError, chosen inside the listener
        // below.
        Single<Pair<IapVerifyResponse, String>> create = Single.create(emitter -> {
            /*
              Setup the listener for loading of the verify request.
             */
            request.setListener(new URLDownload.Listener() {
                @Override
                public void onCompletion(@NotNull URLDownload download, boolean isStartup, @Nullable Exception e) {
                    Intrinsics.checkNotNullParameter(download, "download");
                    // A missing body counts as a failure whatever the status code. The exception
                    // passed to the listener, which may be null, becomes the cause.
                    String responseText = download.getResponseAsUTF8String();
                    if (responseText == null) {
                        emitter.onError(new Exception(e));
                        return;
                    }

                    // Integer division groups status codes by class. For example, 200 and 204 both
                    // give 2 and go on to parsing, while 304 gives 3 and 404 gives 4, and both of
                    // those end as errors even though a body was read.
                    int statusClass = download.getHttpStatusCode() / 100;

                    if (statusClass == 2) {
                        // The sent descriptions go along to the parser. A null result means the
                        // body could not be turned into a response and becomes a parse error.
                        IapVerifyResponse response = IapVerifyResponse.Companion.response(responseText, requestContent);
                        if (response != null) {
                            emitter.onSuccess(new Pair<>(response, responseText));
                        } else {
                            emitter.onError(new Exception("could not parse response"));
                        }
                    } else {
                        emitter.onError(new Exception(e));
                    }
                }
            });
            /*
                Start the network request.
             */
            appdataNetworking.queueDownload(request, true);
        });
        Intrinsics.checkNotNullExpressionValue(create, "create { emitter ->\n    …load(request, true)\n    }");
        return create;
    }
}
