/*
 * Fetches an issue's download info from a distribution server and turns the reply into a Single
 * that yields a DownloadInfo or fails with a DownloadInfoException. Each public method builds a
 * URLDownload through request and hands it to downloadInfo. For the editions URL type, request
 * builds a URL with an optional bearer token; for other types it builds a form-encoded POST.
 * downloadInfo then attaches a listener that maps the HTTP status and body to success or error,
 * parsing 2xx bodies with DistDownloadInfoParser, and queues the download on appdataNetworking.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject

import java.net.URL
import java.nio.charset.Charset

/**
 * urlType chooses the request shape in request. iapTokenProvider is asked for a token on each
 * request, and it may be absent or may return null.
 */
internal class DistDownloadInfoNetworkGateway(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val iapTokenProvider: (() -> String?)?,
    private val variants: Array<String>
) {
    fun downloadInfoForFreeIssue(guid: String): Single<DownloadInfo> =
        downloadInfo(request(guid, jwt = null, authorizationBlob = null))

    fun downloadInfoWithAuthorizationBlob(guid: String, b64Blob: String): Single<DownloadInfo> =
        downloadInfo(request(guid, jwt = null, authorizationBlob = b64Blob))

    fun downloadInfoWithJwt(guid: String, jwt: String): Single<DownloadInfo> =
        downloadInfo(request(guid, jwt, authorizationBlob = null))

    /**
     * The subject emits once, from the listener, because each branch calls a single onSuccess or
     * onError. Nothing is emitted until the queued download completes.
     */
    private fun downloadInfo(download: URLDownload): Single<DownloadInfo> {
        val downloadInfoSingle = SingleSubject.create<DownloadInfo>()
        download.listener = object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, cancel: Boolean, exception: Exception?) {
                val responseString = download.getResponseAsUTF8String()
                if (responseString == null) {
                    // No response body: handled as a network error
                    downloadInfoSingle.onError(DownloadInfoException.Network)
                    return
                }

                // Integer division groups statuses by class, so 200 and 204 both give 2 and go to
                // the parser. A missing body was already reported as Network above, even for a 401
                // or 403.
                if (download.httpStatusCode / 100 == 2) {
                    when (val result = DistDownloadInfoParser.parse(responseString)) {
                        is DistDownloadInfoParser.Result.Ok -> {
                            downloadInfoSingle.onSuccess(result.downloadInfo)
                        }
                        is DistDownloadInfoParser.Result.ParsingFailed -> {
                            downloadInfoSingle.onError(DownloadInfoException.Unknown)
                        }
                        is DistDownloadInfoParser.Result.InvalidEntitlement -> {
                            downloadInfoSingle.onError(DownloadInfoException.InvalidEntitlements)
                        }
                    }
                } else if (download.httpStatusCode == 401) {
                    downloadInfoSingle.onError(DownloadInfoException.EntitlementsExpired)
                } else if (download.httpStatusCode == 403) {
                    downloadInfoSingle.onError(DownloadInfoException.NoEntitlements)
                } else {
                    downloadInfoSingle.onError(DownloadInfoException.Network)
                }
            }
        }

        appdataNetworking.queueDownload(download, true)
        return downloadInfoSingle
    }

    /**
     * Only the editions branch uses guid and variantString without encoding them here, since
     * Uri.Builder encodes path segments and query values itself; the POST body needs the manual
     * encoding below.
     */
    private fun request(guid: String, jwt: String?, authorizationBlob: String?): URLDownload {
        // Joins variants with commas, so ["hd", "sd"] becomes "hd,sd" and an empty array gives an
        // empty string.
        var variantString = ""
        for (v in variants) {
            if (variantString.isNotEmpty()) {
                variantString += ",";
            }
            variantString += v;
        }

        val urlEncodedGuid = Uri.encode(guid)
        val urlEncodedVariants = Uri.encode(variantString)
        // Uri.encode returns null for null input, so these values stay null when no blob, JWT or
        // IAP token is given, and the null checks below decide which parameters are sent.
        val urlEncodedAuthorizationBlob = Uri.encode(authorizationBlob)
        val urlEncodedJwtBlob = Uri.encode(jwt)
        val urlEncodedIapVerificationToken = Uri.encode(iapTokenProvider?.invoke())

        // Editions mode appends "<guid>.json" to the base path and accepted_variants as a query
        // parameter, and sends only the JWT, as a bearer token. The authorization blob and IAP
        // token are not sent in this mode.
        if (urlType == EditionsDownloadInfoUrlType.EDITIONS) {
            val newURL = Uri.parse(url.toString())
                .buildUpon()
                .appendPath("${guid}.json")
                .appendQueryParameter(ACCEPTED_VARIANTS_KEY, variantString)
                .build()
                .toString()

            val download = appdataNetworking.downloadToMemory(URL(newURL))

            jwt?.let {
                download.setBearerToken(it)
            }
            return download
        }

        // All other URL types POST a form body to the unchanged base URL.
        val download = appdataNetworking.downloadToMemory(url).apply {
            setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
            requestMethod = URLDownload.RequestMethod.POST
        }

        val iapVerificationToken = when {
            urlEncodedIapVerificationToken != null -> "&${IAP_VERIFICATION_TOKEN_KEY}=${urlEncodedIapVerificationToken}"
            else -> ""
        }

        // The blob takes precedence over the JWT, and with neither only guid and variants are
        // sent. For example, guid g, variants a,b and JWT t give
        // issue_guid=g&accepted_variants=a%2Cb&jwt=t, followed by &iapverify=... when a token
        // exists.
        val dist3ParamString = when {
            urlEncodedAuthorizationBlob != null -> "${ENTITLEMENTS_GUID_KEY}=$urlEncodedGuid&${ACCEPTED_VARIANTS_KEY}=$urlEncodedVariants&${ENTITLEMENTS_BLOB_KEY}=$urlEncodedAuthorizationBlob$iapVerificationToken"
            urlEncodedJwtBlob != null -> "${ENTITLEMENTS_GUID_KEY}=$urlEncodedGuid&${ACCEPTED_VARIANTS_KEY}=$urlEncodedVariants&${ENTITLEMENTS_JWT_KEY}=$urlEncodedJwtBlob$iapVerificationToken"
            else -> "${ENTITLEMENTS_GUID_KEY}=$urlEncodedGuid&${ACCEPTED_VARIANTS_KEY}=$urlEncodedVariants$iapVerificationToken"
        }
        val data = dist3ParamString.toByteArray(Charset.forName("UTF-8"))
        download.bytesToUpload = data

        return download
    }
}

private const val ACCEPTED_VARIANTS_KEY = "accepted_variants"
private const val ENTITLEMENTS_GUID_KEY = "issue_guid"
private const val ENTITLEMENTS_JWT_KEY = "jwt"
private const val ENTITLEMENTS_BLOB_KEY = "blob"
private const val IAP_VERIFICATION_TOKEN_KEY = "iapverify"
