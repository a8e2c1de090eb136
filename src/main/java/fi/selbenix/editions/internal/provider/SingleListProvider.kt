/*
 * Keeps a feed's issues catalog file up to date and reports through a Single whether the file was
 * rewritten (true) or left unchanged (false). When a catalog hash is stored for the feed, it first
 * requests a diff against that hash. Otherwise it downloads the whole catalog, sending the stored
 * etag. Completed downloads are handed to backgroundExecutor for parsing and disk writes. Each
 * path completes the same SingleSubject, and any diff failure clears both stores and re-enters
 * update so the full path is taken instead.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import fi.selbenix.rxjava.Single
import fi.selbenix.rxjava.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONObject

internal class SingleListProvider(
    private val url: String,
    private val downloadQueue: IUrlDownloadQueue,
    val issuesEtagStore: IssuesEtagStore,
    val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesOrgJsonFileFactory: (feedId: String) -> File?
): EditionsProvider {

    /**
     * Key under which the etag, hash and catalog file of this feed are stored; derived once from
     * url.
     */
    val feedId = EditionsListProviderKt.urlToId(url)

    /**
     * The subject is returned before any download finishes; it is completed later from a download
     * listener or the background executor.
     */
    override fun update(): Single<Boolean> {
        val response = SingleSubject.create<Boolean>()

        update(response)

        return response
    }

    /**
     * The stored hash decides the path, so clearing it (as retryWithFullDownload does) forces the
     * full download on the next call.
     */
    private fun update(response: SingleSubject<Boolean>)
    {
        val issuesHash = issuesHashStore.issuesHashForFeedId(feedId)

        if(issuesHash != null) {
            startDiffCatalogUpdate(issuesHash, response)
        } else {
            startFullCatalogUpdate(response)
        }
    }

    private fun startDiffCatalogUpdate(issuesHash: String, response: SingleSubject<Boolean>)
    {

        // Appends the diff path after any trailing slash is removed, e.g. "feed/" with hash "abc"
        // gives "feed/diff/abc".
        val diffUrl = (url.removeSuffix("/") + "/diff/" + issuesHash)

        val url = URLDownload.getUrlFromString(diffUrl)

        if(url == null)
        {
            // Fails with an empty message; the stores are left untouched, so the next update tries
            // the same diff URL again.
            response.onError(Exception(""))
            return
        }

        val diffDownload = downloadQueue.urlDownloadFactory.downloadToMemory(url)
        diffDownload.readTimeout = 60_000


        // A successful response is not necessarily a diff: a body carrying the whole catalog is
        // processed exactly like a full download.
        diffDownload.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (success){
                    if (isDiffResponse(download)){
                        processDiffDownload(download, response)
                    } else {
                        processFullDownload(download, response)
                    }
                }
                else response.onError(exception)
            }
        })

        downloadQueue.queueDownload(diffDownload)
    }

    private fun startFullCatalogUpdate(response: SingleSubject<Boolean>)
    {
        // The stored etag is passed so an unchanged catalog can come back as 304 with an empty
        // body.
        val download = configureUrlDownload(url, downloadQueue, etag = issuesEtagStore.etagForFeedId(feedId), authorization = null)

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (success) processFullDownload(download, response)
                else response.onError(exception)
            }
        })

        downloadQueue.queueDownload(download)
    }

    private fun processFullDownload(download: URLDownload, response: SingleSubject<Boolean>)
    {
        backgroundExecutor.execute {

            if (download.isCanceled) {
                response.onError(Exception("download cancelled"))
            } else {
                val statusCode = download.httpStatusCode
                val bytes = download.downloadedBytes

                // An empty body is accepted only for 304. Otherwise both stores are cleared so the
                // next update is unconditional and skips the diff path.
                if (bytes.isEmpty() && statusCode != 304) {
                    // An empty download is invalid: clear the stored etag and hash and fail.
                    issuesEtagStore.saveEtagForFeedId(feedId, null)
                    issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    response.onError(Exception("download is empty"))

                } else if (statusCode == 200) {

                    val file = issuesOrgJsonFileFactory(feedId)

                    if (file != null) {
                        // The hash is read from the downloaded body before writing, and may be
                        // null. A null hash is stored as-is, and it sends the next update down the
                        // full path.
                        val issuesHash = getIssuesHash(download)
                        if (Helpers.saveBytesToDisk(file, bytes)) {

                            response.onSuccess(true)

                            // ONLY store etag after successful write of valid data
                            issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, issuesHash)
                        } else {
                            response.onError(Exception("Unable to save issues json file for feed: $url"))
                            issuesEtagStore.saveEtagForFeedId(feedId, null)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                        }
                    } else {
                        response.onError(Exception("Unable to access issues json file for feed: $url"))

                        issuesEtagStore.saveEtagForFeedId(feedId, null)
                        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    }

                } else if (statusCode == 304) {
                    // 304 means the existing file is still current; no store or file is changed.
                    response.onSuccess(false)
                } else {
                    response.onError(Exception("Unexpected status code from feed: $url"))
                }
            }
        }
    }

    /**
     * Returns null for an empty body, invalid JSON, or JSON without "issues_hash"; parse errors
     * are logged rather than thrown.
     */
    private fun getIssuesHash(download: URLDownload): String?
    {
        val bytes = download.downloadedBytes
        if (bytes.isEmpty()){
            return null
        }

        try {
            val jObject = JSONObject(download.responseAsUTF8String)

            return if(jObject.has("issues_hash")) {
                jObject.getString("issues_hash")
            } else {
                null
            }
        } catch (e: java.lang.Exception) {
            Log.error(e)
        }

        return null
    }

    /**
     * A body counts as a diff only when it is a JSON object with "issues_hash" and no "issues". An
     * empty body, invalid JSON, or a body containing "issues" returns false.
     */
    private fun isDiffResponse(download: URLDownload): Boolean
    {
        val bytes = download.downloadedBytes
        if (bytes.isEmpty()){
            return false
        }

        try {
            val jObject = JSONObject(download.responseAsUTF8String)

            if (jObject.has("issues")) {
                return false
            }

            return jObject.has("issues_hash")

        } catch (e: java.lang.Exception) {
            Log.error(e)
        }

        return false
    }

    private fun processDiffDownload(download: URLDownload, response: SingleSubject<Boolean>)
    {
        backgroundExecutor.execute {

            if (download.isCanceled) {
                response.onError(Exception("download cancelled"))
                return@execute
            }

            val statusCode = download.httpStatusCode

            // Every failure below falls back to a full download on the same subject instead of
            // failing the caller.
            if (statusCode != 200) {

                retryWithFullDownload(response)
                return@execute
            }

            val bytes = download.downloadedBytes

            if (bytes.isEmpty()) {
                // An empty diff is unusable, fall back to a full download.

                retryWithFullDownload(response)
                return@execute
            }

            val buffer = download.responseAsUTF8String

            val diff = CatalogDiff.fromData(buffer)

            if (diff == null){

                retryWithFullDownload(response)
                return@execute
            }

            // Neither store is changed here, so the next update requests a diff against the same
            // hash.
            if (!diff.containsChanges){
                // If diff has no changes, successfully end here
                response.onSuccess(false)
                return@execute
            }

            // Do actual apply of changes in background and then update issueshash
            val file = issuesOrgJsonFileFactory(feedId)

            if (file == null)
            {
                retryWithFullDownload(response)
                return@execute
            }

            // The diff is applied to the file already on disk, so a missing or unreadable file
            // cannot be patched.
            val jsonExisting = Helpers.loadStringFromDisk(file)

            if (jsonExisting == null){
                retryWithFullDownload(response)
                return@execute
            }

            applyDiffToCatalog(jsonExisting, download, diff)
                .success { buffer ->

                    if(Helpers.saveStringToDisk(file, buffer)) {

                        // The hash from the diff replaces the stored one only after the patched
                        // catalog is saved.
                        issuesHashStore.saveIssuesHashForFeedId(feedId, diff.issuesHash)
                        issuesEtagStore.saveEtagForFeedId(feedId, download.etag)

                        response.onSuccess(true)

                        Log.debug("diff applied with success to $feedId")
                    } else {
                        retryWithFullDownload(response)
                    }
                }
                .error { retryWithFullDownload(response) }
        }
    }

    /**
     * Clearing the hash makes update choose the full path. Clearing the etag means no etag is
     * sent, so a 200 with the whole body is expected rather than a 304. Failures on the full path
     * go to the subject directly, so this retry runs at most once per diff attempt.
     */
    private fun retryWithFullDownload(response: SingleSubject<Boolean>) {

        issuesHashStore.saveIssuesHashForFeedId(feedId, null)

        issuesEtagStore.saveEtagForFeedId(feedId, null)

        update(response)
    }
}
