package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.Executor

/**
 * A wrapper around the Dist authorization API.
 *
 * @param  httpAuthorizationProvider An implementation-provided header value for HTTP Authorization to be added to any downloads.
 * @param  maggioTokenProvider An implementation-provided access token to be sent in an X-MAGGIO-TOKEN header.
 * @param  issuesAuthorizationUrl The URL for Dist's authorization API.
 * @param  jwtProvider JWT authorization header provider.
 * @param  mainThreadExecutor Main thread executor.
 */
internal class DistNetworkGateway(
    private val httpAuthorizationProvider: () -> String?,
    private val maggioTokenProvider: () -> String?,
    private val issuesAuthorizationUrl: URL,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor
) {

    /**
     * Result of the entitlement request.
     *
     * @param  response Parsed authorization response.
     * @param  responseString Response as a string.
     * @param  didTryAuthentication `true` if it was passed in request with any valid auth, `false` otherwise.
     */
    class Result(val response: DistAuthorizationResponse, val responseString: String, val didTryAuthentication: Boolean)

    /**
     * Returns the authorization response for this session.
     *
     * @param  googlePlayReceipt Optional Google Play receipt for authorization.
     *
     * @return A single emitting an authorization response or an error.
     */
    fun entitlements(googlePlayReceipt: String? = null): Single<Result> {
        val download = appdataNetworking.downloadToMemory(issuesAuthorizationUrl)

        /**
         * The JWT takes precedence; the HTTP Authorization value is only used when the JWT is null
         * or blank, so at most one Authorization header is set.
         */
        val jwt = jwtProvider?.jwt
        val httpAuthorization = httpAuthorizationProvider()
        /**
         * Reported in every error and result so callers can tell an anonymous request from one
         * that carried credentials; the X-MAGGIO-TOKEN header does not count.
         */
        var didTryAuthentication = false
        if (!jwt.isNullOrBlank()) {
            download.setBearerToken(jwt)
            didTryAuthentication = true
        } else if (!httpAuthorization.isNullOrBlank()) {
            download.setRequestHeader("Authorization", httpAuthorization)
            didTryAuthentication = true
        }

        // Attach the token, if any, to the request as X-MAGGIO-TOKEN header.
        val maggioToken = maggioTokenProvider()
        if (!maggioToken.isNullOrBlank()) {
            download.setRequestHeader("X-MAGGIO-TOKEN", maggioToken)
        }

        /**
         * An empty receipt still switches to POST; only null keeps the request a GET.
         */
        if (googlePlayReceipt != null) {
            // If Google Play receipt is provided, convert it to POST and attach it to request body.
            val postBody = "googleplayreceipt=${googlePlayReceipt}"
            download.setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            download.bytesToUpload = postBody.toByteArray(Charset.forName("UTF-8"))
            download.requestMethod = URLDownload.RequestMethod.POST
        } else {
            download.requestMethod = URLDownload.RequestMethod.GET
        }

        val subject = SingleSubject.create<Result>()

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, wasCancelled: Boolean, exception: Exception?) {
                // A null body means no response was read; an HTTP error with a body falls through
                // to the status checks below.
                val responseAsString = download.responseAsUTF8String

                if (responseAsString == null) {
                    // No response at all, maybe there's a temporary network problem.
                    subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.NETWORK, exception, didTryAuthentication))
                    return
                }

                // Integer division groups statuses by class, e.g. 204 / 100 == 2 and 401 / 100 ==
                // 4.
                if (download.httpStatusCode / 100 == 2) {
                    // Parsing runs off the main thread, but the subject is always completed on the
                    // main executor so subscribers see a single thread for success and parse
                    // failure.
                    backgroundExecutor.execute {
                        val response = DistAuthorizationResponseParser.parseResponse(responseAsString)
                        mainThreadExecutor.execute {
                            if (response != null) {
                                subject.onSuccess(Result(response, responseAsString, didTryAuthentication))
                            } else {
                                subject.onError(
                                    DistNetworkGatewayException(DistNetworkGatewayException.Error.UNKNOWN,
                                        Exception("could not parse response"), didTryAuthentication)
                                )
                            }
                        }
                    }
                } else if (download.httpStatusCode == 403) {
                    // Checks for a null JWT, not a blank one, so a blank JWT that was never sent
                    // still maps 403 to NO_ENTITLEMENTS.
                    if (jwt != null) {
                        subject.onError(
                            DistNetworkGatewayException(DistNetworkGatewayException.Error.NO_ENTITLEMENTS, exception, didTryAuthentication)
                        )
                    } else {
                        subject.onError(
                            DistNetworkGatewayException(DistNetworkGatewayException.Error.ENTITLEMENTS_INVALID, exception, didTryAuthentication)
                        )
                    }
                } else if (download.httpStatusCode / 100 == 4) {
                    if (jwt != null) {
                        subject.onError(
                            DistNetworkGatewayException(
                                DistNetworkGatewayException.Error.ENTITLEMENTS_EXPIRED, exception,
                                didTryAuthentication
                            )
                        )
                    } else {
                        subject.onError(
                            DistNetworkGatewayException(
                                DistNetworkGatewayException.Error.ENTITLEMENTS_INVALID, exception,
                                didTryAuthentication
                            )
                        )
                    }
                } else {
                    // 1xx, 3xx and 5xx statuses are all reported as NETWORK errors.
                    subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.NETWORK, exception, didTryAuthentication))
                }
            }
        })

        /**
         * The listener is attached before queueing so a fast completion cannot be missed.
         */
        appdataNetworking.queueDownload(download, true)

        /**
         * Nothing is sent until the download is queued; the returned subject settles exactly once
         * per call.
         */
        return subject
    }
}
