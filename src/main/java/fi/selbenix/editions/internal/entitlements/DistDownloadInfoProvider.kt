/*
 * Resolves download info for an issue by trying a free-issue request, a JWT-authenticated request
 * or an authorization-blob request, all through one shared network gateway. downloadInfo picks the
 * starting path inside Single.create and hands the same emitter down every callback chain, where
 * success or error is finally delivered. The JWT path falls back first to an in-app purchase
 * token, then to the authorization blob. An EntitlementsExpired error on either authenticated path
 * re-fetches credentials once, guarded by the canTryToUpdate flags.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.SingleEmitter
import java.net.URL
import java.util.UUID

class DistDownloadInfoProvider(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    internal val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider?,
    private val iapTokenProvider: (() -> String?)?,
    variants: Array<String>,
) : EditionsDownloadInfoProvider {

    /**
     * Built once from the constructor arguments; variants is used only here, so every request
     * shares the same URL, type and variants.
     */
    private val downloadInfoGateway = DistDownloadInfoNetworkGateway(
        url = url,
        urlType = urlType,
        appdataNetworking = appdataNetworking,
        iapTokenProvider = iapTokenProvider,
        variants = variants,
    )

    /**
     * Work starts only on subscription, since Single.create runs its lambda then. Free issues skip
     * all credentials; without a jwtProvider the blob path is used directly.
     */
    override fun downloadInfo(guid: String, isFreeIssue: Boolean): Single<DownloadInfo> {
        return Single.create { emitter ->
            if (isFreeIssue) {
                fetchDownloadInfoForFreeIssue(guid, emitter)
            } else if (jwtProvider != null) {
                fetchDownloadInfoWithJwt(guid, emitter, canTryToUpdateJwt = true)
            } else {
                fetchDownloadInfoWithAuthorizationBlob(guid, emitter, canTryToUpdateAuthorizationBlob = true)
            }
        }
    }

    private fun fetchDownloadInfoForFreeIssue(guid: String, emitter: SingleEmitter<DownloadInfo>) {
        downloadInfoGateway.downloadInfoForFreeIssue(guid).subscribeBy(
            { error -> emitter.onErrorIfNotDisposed(error) },
            { downloadInfo -> emitter.onSuccessIfNotDisposed(downloadInfo) },
        )
    }

    /**
     * Obtains a JWT and delegates to the private overload. The run branch runs when jwtProvider is
     * null, and also whenever provideValidJwt itself returns null.
     */
    internal fun fetchDownloadInfoWithJwt(
        guid: String,
        emitter: SingleEmitter<DownloadInfo>,
        canTryToUpdateJwt: Boolean,
    ) {
        // A guid that is not a UUID, for example "issue-1", throws, is logged, and the provider is
        // called with a null issue id instead of failing.
        val issueGuid = try {
            UUID.fromString(guid)
        } catch (e: Throwable) {
            Log.warn(e)
            null
        }
        // Read once, before the provider call, so the fallback uses the token as it was at that
        // moment.
        val iapJwtToken = iapTokenProvider?.invoke()
        jwtProvider?.provideValidJwt(issueGuid) { jwt: String?, exception: JwtProvider.Exception? ->
            if (jwt != null) {
                fetchDownloadInfoWithJwt(
                    guid = guid,
                    jwt = jwt,
                    emitter = emitter,
                    canTryToUpdateJwt = canTryToUpdateJwt
                )
            } else if (iapJwtToken != null) {
                // No valid JWT from the provider: fall back to the in-app purchase token, without retrying
                fetchDownloadInfoWithJwt(
                    guid = guid,
                    jwt = iapJwtToken,
                    emitter = emitter,
                    canTryToUpdateJwt = false,
                )
            } else {
                // Neither token is available: log the provider's exception, which may be null, and
                // try the blob path with a fresh retry allowance.
                Log.warn(exception)
                fetchDownloadInfoWithAuthorizationBlob(
                    guid = guid,
                    emitter = emitter,
                    canTryToUpdateAuthorizationBlob = true,
                )
            }
        } ?: run {
            fetchDownloadInfoWithAuthorizationBlob(
                guid = guid,
                emitter = emitter,
                canTryToUpdateAuthorizationBlob = true,
            )
        }
    }

    internal fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        emitter: SingleEmitter<DownloadInfo>,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        // As above, the run branch covers a null provider or a null return from authorizationBlob.
        authorizationBlobProvider?.authorizationBlob { authorizationBlob: String?, exception: Throwable? ->
            if (authorizationBlob != null) {
                fetchDownloadInfoWithAuthorizationBlob(
                    guid = guid,
                    authorizationBlob = authorizationBlob,
                    emitter = emitter,
                    canTryToUpdateAuthorizationBlob = canTryToUpdateAuthorizationBlob,
                )
            } else {
                Log.warn(exception)
                // A missing exception is replaced by Unknown so the emitter always receives a
                // Throwable.
                emitter.onErrorIfNotDisposed(exception ?: DownloadInfoException.Unknown)
            }
        } ?: run {
            emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
        }
    }

    /**
     * Performs the actual request with a ready token and maps gateway errors onto the emitter.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String,
        emitter: SingleEmitter<DownloadInfo>,
        canTryToUpdateJwt: Boolean,
    ) {
        downloadInfoGateway.downloadInfoWithJwt(guid, jwt).subscribeBy(
            { error ->
                when (error) {
                    is DownloadInfoException.EntitlementsExpired -> {
                        // Trace: the first attempt runs with true, gets EntitlementsExpired and
                        // re-enters the public overload with false, which asks the provider again.
                        // A second expiry is then emitted. An IAP token attempt already runs with
                        // false, so it never retries.
                        if (canTryToUpdateJwt) {
                            fetchDownloadInfoWithJwt(
                                guid = guid,
                                emitter = emitter,
                                canTryToUpdateJwt = false,
                            )
                        } else {
                            emitter.onErrorIfNotDisposed(error)
                        }
                    }
                    is DownloadInfoException.Network,
                    is DownloadInfoException.InvalidEntitlements,
                    is DownloadInfoException.Unknown -> {
                        emitter.onErrorIfNotDisposed(error)
                    }
                    is DownloadInfoException.NoEntitlements -> {
                        // Before failing, tell the JWT provider that its token gave no
                        // entitlements for this issue, when the guid parses as a UUID.
                        runCatching { UUID.fromString(guid) }.getOrNull()?.let { jwtProvider?.jwtDoesNotProvideEntitlements(it) }
                        // The error is still emitted after the provider is notified; an unparsable
                        // guid only skips the notification.
                        emitter.onErrorIfNotDisposed(error)
                    }
                }
            },
            { downloadInfo ->
                emitter.onSuccessIfNotDisposed(downloadInfo)
            }
        )
    }

    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        authorizationBlob: String,
        emitter: SingleEmitter<DownloadInfo>,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        // Same error mapping as the JWT request, using the blob as the credential.
        downloadInfoGateway.downloadInfoWithAuthorizationBlob(guid, authorizationBlob).subscribeBy(
            { error ->
                when (error) {
                    is DownloadInfoException.EntitlementsExpired -> {
                        // One renewed blob is fetched on the first expiry; after that, the expiry
                        // error is emitted.
                        if (canTryToUpdateAuthorizationBlob) {
                            fetchDownloadInfoWithAuthorizationBlob(
                                guid = guid,
                                emitter = emitter,
                                canTryToUpdateAuthorizationBlob = false,
                            )
                        } else {
                            emitter.onErrorIfNotDisposed(error)
                        }
                    }
                    is DownloadInfoException.Network,
                    is DownloadInfoException.InvalidEntitlements,
                    is DownloadInfoException.Unknown,
                    is DownloadInfoException.NoEntitlements -> {
                        // Unlike the JWT path, NoEntitlements is passed straight to the emitter,
                        // and no provider is told about it.
                        emitter.onErrorIfNotDisposed(error)
                    }
                }
            },
            { downloadInfo ->
                emitter.onSuccessIfNotDisposed(downloadInfo)
            }
        )
    }
}
