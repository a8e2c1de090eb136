/*
 * Fetches download info for an edition GUID from a JSON endpoint under a base URL, sending a
 * bearer token when one is available. downloadInfo wraps the suspending fetch in a Single by
 * launching it on the main scope and passing the result or exception to the emitter. HTTP status
 * codes become parsed info or a DownloadInfoException case.
 */
package fi.selbenix.maggio.library.entitlements

import android.net.Uri
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.editions.internal.entitlements.DistDownloadInfoParser
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.DownloadInfoException
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.rxjava.Single
import kotlinx.coroutines.launch
import java.net.URL

class EditionsDownloadInfoProviderImpl(
	private val url: URL,
	private val downloadFactory: UrlAsyncFactory,
	private val jwtProvider: JwtProvider
) : EditionsDownloadInfoProvider {
	@Throws(Exception::class)
	private suspend fun fetchDownloadInfo(guid: String): DownloadInfo {
		// Adds "<guid>.json" as an encoded path segment after the base path and then appends
		// accepted_variants=m2021,m2017 as the query.
		val requestUrl = Uri.parse(url.toString())
			.buildUpon()
			.appendPath("$guid.json")
			.appendQueryParameter("accepted_variants", "m2021,m2017")
			.build()
			.toString()

		// With no JWT the headers map is null, and the request is sent without authorization.
		val authHeaders = jwtProvider.getJwt()?.let {
			mapOf("Authorization" to "Bearer $it")
		}
		val response = downloadFactory.makeMemory(
			URLDownloadRequest(url = URL(requestUrl), headers = authHeaders)
		)

		when {
			// Integer division covers every 2xx code. For example, 204 / 100 = 2.
			response.statusCode / 100 == 2 -> {
				val result = DistDownloadInfoParser.parse(String(response.bytes))
				if (result is DistDownloadInfoParser.Result.Ok) {
					return result.downloadInfo
				} else {
					throw Exception("Error parsing result: $result")
				}
			}
			response.statusCode == 401 || response.statusCode == 403 -> {
				throw DownloadInfoException.InvalidEntitlements
			}
			// A 400 means no entitlements only when no token was sent. With a token, it falls
			// through to the unknown case below.
			response.statusCode == 400 -> {
				if (!authHeaders.orEmpty().containsKey("Authorization")) {
					throw DownloadInfoException.NoEntitlements
				}
			}
		}
		// Reached by any status that the branches above neither return nor throw for, including a
		// 400 sent with a token.
		Log.warn { "Unknown HTTP response: $response" }
		throw DownloadInfoException.Unknown
	}

	override fun downloadInfo(guid: String, isTestEditionEnabled: Boolean): Single<DownloadInfo> {
		return Single.create { emitter ->
			Scopes.main.launch {
				try {
					val result = fetchDownloadInfo(guid)
					emitter.onSuccessIfNotDisposed(result)
				} catch (e: Exception) {
					emitter.onErrorIfNotDisposed(e)
				}
			}
		}
	}
}
