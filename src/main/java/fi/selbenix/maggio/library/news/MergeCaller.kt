package fi.selbenix.maggio.library.news

import fi.selbenix.common.Log
import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.maggio.library.news.configuration.NewsFeedMergeConfiguration
import fi.selbenix.rxjava.Scheduler
import fi.selbenix.rxjava.Single
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.util.concurrent.TimeUnit

/**
 * Handle fetching feed fragments given [config] and
 * executing [merge] to merge them into the given data.
 *
 * [data] should be a string with the full feed data.
 *
 * [urlSingle] is called to download every URL specified by [config].
 *
 * [makeMerge] is called to produce the [MergeCallerMerge] which will do the actual merging.
 *
 * Merging and download timeouts run on [scheduler].
 */
class MergeCaller(
    private val assetAccess: MergeAssetAccess,
    private val config: NewsFeedMergeConfiguration,
    private val makeMerge: (String, String) -> MergeCallerMerge = {data, function -> MergeCallerMerge.duktape(data, function)},
    private val scheduler: Scheduler,
    private val urlSingleFactory: URLSingleFactory
) {

    // Every error from merge is wrapped in one of these, so callers can tell network, format and
    // asset problems apart.
    sealed class Failure : Exception() {
        data class JSException(val error: Throwable) : Failure()
        object MergeFailure : Failure()
        data class AssetNotFound(val name: String) : Failure()
        data class NetworkError(val error: Throwable) : Failure()
        data class TimedOut(val url: URL) : Failure()
        data class MergeDataBadFormat(val url: URL) : Failure()
        data class MergeUrlBadStatus(val url: URL, val status: Int) : Failure()
    }

    fun merge(data: String): Single<String> {
        // The merge function comes from a bundled asset, not the network; if it is absent the
        // merge fails before any download starts.
        val functionData = assetAccess.data(config.functionAsset) ?: return Single.error(Failure.AssetNotFound(config.functionAsset))
        val function = String(functionData, Charsets.UTF_8)
        val merge: MergeCallerMerge = makeMerge(data, function)

        // Downloads finish on the network's thread; observeOn moves the merge onto scheduler.
        return urlsSingle()
            .observeOn(scheduler)
            .flatMap { merge.merge(it) }
    }

    fun tryMerge(data: String): Single<String> {
        // On any failure, including timeouts and bad status codes, the unmerged data is returned,
        // so callers always get a feed.
        return merge(data)
            .doOnError { error -> Log.warn("Error during merge, returning original data: $error") }
            .onErrorReturnItem(data)
    }

    fun urlSingle(url: URL): Single<String> {
        // maximumRequestTime is in milliseconds while config.timeout is in seconds, e.g. a timeout
        // of 5 becomes 5000.
        return urlSingleFactory.makeMemorySingle(URLDownloadRequest(url, timeoutInMilliseconds = config.timeout * 1000))
            .onErrorResumeNext { error -> Single.error(Failure.NetworkError(error)) }
            .timeout(config.timeout.toLong(), TimeUnit.SECONDS, scheduler, Single.error(Failure.TimedOut(url)))
            .flatMap { downloadResult ->
                if (downloadResult.statusCode !in 200..399)
                    // Any status outside 200..399 fails this fragment, and through zip the whole
                    // merge; redirects in the 3xx range are accepted.
                    return@flatMap Single.error(Failure.MergeUrlBadStatus(url, downloadResult.statusCode))

                val dataString = downloadResult.bytes.asOptionalUTF8()
                    ?: return@flatMap Single.error(Failure.MergeDataBadFormat(url))

                Single.just(dataString)
            }
    }

    fun urlsSingle(): Single<List<String>> {
        val singles = config.urls.map { url -> urlSingle(url) }
        // zip emits only after every download succeeds; one failed URL fails the whole list, so no
        // partial merge is attempted. The array is in the same order as config.urls.
        return Single.zip<Any, List<String>>(singles) { results ->
            // zip hands back an untyped array, so keep only the string results
            results.mapNotNull { it as? String }
        }
    }
}

/** The bytes as UTF-8 text, or null when they are not valid UTF-8. */
internal fun ByteArray.asOptionalUTF8(): String? =
    try {
        Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(this)).toString()
    } catch (e: CharacterCodingException) {
        null
    }
