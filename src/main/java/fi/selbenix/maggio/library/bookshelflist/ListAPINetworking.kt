/*
 * Runs list API calls as reactive Singles and turns each response into a result or a typed
 * failure. Callers first build a request with a make*Request method, which only delegates to
 * ListAPI. They then pass it to the matching add, delete or getAll call, which runs it through the
 * URLSingleFactory. Each failure carries the operation that caused it.
 */
package fi.selbenix.maggio.library.bookshelflist

import fi.selbenix.common.rx.URLDownloadMemoryResponse
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import fi.selbenix.rxjava.Single

internal class ListAPINetworking(
    private val api: ListAPI,
    private val requestFactory: URLSingleFactory,
    private val bookshelfListParser: ListAPIParser,
) {
    fun makeAddRequest(add: Operation.Add): URLDownloadRequest {
        return api.addRequest(add.list, add.item, add.body)
    }

    fun makeDeleteRequest(delete: Operation.Delete): URLDownloadRequest {
        return api.deleteRequest(delete.list, delete.item)
    }

    fun makeGetAllRequest(): URLDownloadRequest {
        return api.getAllRequest()
    }

    /**
     * Transport errors become NetworkError, any 2xx status such as 204 succeeds with Unit, and
     * others such as 404 become BadStatus. The error mapping sits before flatMap, so it never
     * rewraps BadStatus.
     */
    fun add(add: Operation.Add, request: URLDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error -> Single.error(Failure.NetworkError(add, error)) }
            .flatMap { response ->
                when (response.statusCode) {
                    in 200..299 -> Single.just(Unit)
                    else -> Single.error(Failure.BadStatus(add, response.statusCode))
                }
            }
    }

    /**
     * Same status rules as add, with failures tagged by the delete operation.
     */
    fun delete(delete: Operation.Delete, request: URLDownloadRequest): Single<Unit> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error -> Single.error(Failure.NetworkError(delete, error)) }
            .flatMap { response ->
                when (response.statusCode) {
                    in 200..299 -> Single.just(Unit)
                    else -> Single.error(Failure.BadStatus(delete, response.statusCode))
                }
            }
    }

    fun getAll(request: URLDownloadRequest): Single<ListAPIDataContainer> {
        return requestFactory.makeMemorySingle(request)
            .onErrorResumeNext { error -> Single.error(Failure.NetworkError(Operation.GetAll, error)) }
            .flatMap { response ->
                when (response.statusCode) {
                    // Only exactly 200 succeeds here, unlike add and delete, so a 204 ends as
                    // BadStatus.
                    200 -> {
                        try {
                            // Kotlin's String(ByteArray) decodes as UTF-8, and the raw text is
                            // kept next to the parsed result.
                            val rawData = String(response.bytes)
                            val data = bookshelfListParser.parse(rawData)
                            Single.just(ListAPIDataContainer(data, rawData))
                        } catch (error: Exception) {
                            // Any exception from decoding or parsing becomes BadData instead of
                            // escaping flatMap.
                            Single.error(Failure.BadData(Operation.GetAll, error))
                        }
                    }

                    else -> Single.error(Failure.BadStatus(Operation.GetAll, response.statusCode))
                }
            }
    }
}
