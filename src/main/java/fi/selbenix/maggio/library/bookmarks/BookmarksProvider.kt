/*
 * Keeps the user's bookmarks, fetched from a remote endpoint and cached as JSON in
 * SharedPreferences, and queues authorized POST and DELETE requests that add or remove single
 * bookmarks. While edit requests are pending, the bookmarks being added and removed are laid over
 * the cached list, so getLastBookmarks and isPageBookmarked show the change before the server
 * confirms it. editRequestsCount counts pending edits. While it is above zero, load replies are
 * dropped and refresh does nothing, and each successful edit calls refresh when it completes. On a
 * 403 reply, every request asks AuthorizationTokenRefresher for a new token and repeats the same
 * call if that succeeds.
 */
package fi.selbenix.maggio.library.bookmarks

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.AuthorizationTokenRefresher
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import java.net.URL
import java.nio.charset.Charset

class BookmarksProvider(
    private val url: URL,
    private val downloadQueue: IUrlDownloadQueue,
    private val preferences: SharedPreferences,
    private val userProfile: UserProfile,
    private val authorizationTokenRefresher: AuthorizationTokenRefresher
) : BookmarksGateway {
    /**
     * Preference key holding the JSON array of bookmarks that persistBookmarks writes and
     * loadPersistedBookmarks reads.
     */
    private val SAVED_BOOKMARKS_KEY = "saved_bookmarks"
    /**
     * Server list or persisted list; stays null until one of them supplies a value.
     */
    private var _lastBookmarks: List<Bookmark>? = null
    /**
     * Callback of the latest load call; a newer load replaces it for replies still pending from
     * older ones.
     */
    private lateinit var completion: (List<Bookmark>?) -> Unit
    /**
     * Set only after a reply parses; sent as If-None-Match. Any status other than 200 or 206, such
     * as 304, keeps the cached list.
     */
    private var eTag: String? = null
    /**
     * Edit requests queued but not yet completed; incremented before queueing and decremented
     * first thing in each listener.
     */
    private var editRequestsCount = 0
    private var bookmarksBeingAdded = mutableListOf<Bookmark>()
    private var bookmarksBeingRemoved = mutableListOf<Bookmark>()

    /**
     * Reads the cache at construction so getLastBookmarks has data before any network reply.
     */
    init {
        loadPersistedBookmarks()
    }

    data class BookmarksResponse(
        @SerializedName("bookmarks")
        val bookmarks: MutableList<Bookmark>
    )

    /**
     * If there is no token, the error is logged and the download is still returned, without an
     * Authorization header.
     */
    private fun createDownload(): URLDownload =
        downloadQueue.urlDownloadFactory.downloadToMemory(url).apply {
            userProfile.authorization?.also {
                setRequestHeader("Authorization", "Bearer $it")
            } ?: Log.error("Authorization token is needed to access bookmarks endpoint")
        }

    /**
     * When nothing is stored, the string is null and Gson returns null, so _lastBookmarks stays
     * null.
     */
    private fun loadPersistedBookmarks() {
        val type = object : TypeToken<MutableList<Bookmark>>() {}.type
        _lastBookmarks = Gson().fromJson(preferences.getString(SAVED_BOOKMARKS_KEY, null), type)
    }

    private fun persistBookmarks() {
        // apply() commits the edit in the background and does not wait for the disk write.
        preferences.edit().putString(SAVED_BOOKMARKS_KEY, Gson().toJson(_lastBookmarks)).apply()
    }

    override fun addBookmark(
        pageNumber: Int,
        title: String,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.POST
        download.contentType = "application/json"

        val gson = Gson()
        // Produces a body such as {"description":"Intro","issue_uuid":"u1","page_number":3}; key
        // order follows the HashMap.
        val jsonStringBody = gson.toJson(
            hashMapOf<String, Any>(
                "description" to title,
                "issue_uuid" to issueUuid,
                "page_number" to pageNumber
            )
        )

        val charset = Charset.forName("UTF-8")
        val bytes = jsonStringBody.toByteArray(charset)
        download.bytesToUpload = bytes

        // This same instance is added to the overlay below and removed by the listener.
        val bookmark = Bookmark(
            title,
            issueUuid,
            pageNumber,
            null
        )

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // Decrementing first lets refresh() below run if this was the last pending edit.
                editRequestsCount--
                bookmarksBeingAdded.remove(bookmark)

                // Any 2xx status counts as success, for example 201 / 100 == 2.
                if (success && download.httpStatusCode / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (download.httpStatusCode == 403) {
                    // A retry is a new addBookmark call, so it counts itself again and adds a new
                    // overlay entry.
                    authorizationTokenRefresher.refresh { result ->
                        if (result) {
                            // Try again
                            addBookmark(pageNumber, title, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: " +
                                    download.httpStatusCode.toString())
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })

        // Counting and overlaying before queueing ensures the listener's decrement and removal
        // always have a matching entry.
        editRequestsCount++
        bookmarksBeingAdded.add(bookmark)

        downloadQueue.queueDownload(download)
    }

    fun getLastBookmarks(): List<Bookmark>? {
        val bookmarks = _lastBookmarks

        // With no pending edits the stored list is returned as is, which may be null.
        if (bookmarksBeingAdded.isEmpty() && bookmarksBeingRemoved.isEmpty()) {
            return bookmarks
        }

        // Additions come first, then cached entries not being removed (matched by Bookmark
        // equality). For example, cached [A, B] with C being added and B being removed gives [C,
        // A].
        val result = mutableListOf<Bookmark>()
        result.addAll(bookmarksBeingAdded)
        bookmarks?.forEach { bookmark ->
            if (!bookmarksBeingRemoved.contains(bookmark)) {
                result.add(bookmark)
            }
        }
        return result
    }

    override fun isPageBookmarked(pageNumber: Int, issueUuid: String): Boolean =
        getLastBookmarks()?.any { it.issueUuid == issueUuid && it.pageNumber == pageNumber } ?: false

    fun load(completion: (List<Bookmark>?) -> Unit) {
        this.completion = completion

        val download = createDownload()
        eTag?.also {
            download.setRequestHeader("If-None-Match", it)
        }

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // While edits are pending, the reply is discarded: the cache is not updated and no
                // callback runs.
                if (editRequestsCount > 0) {
                    return
                }

                // Only 200 and 206 are parsed; any other status or a failed download yields null.
                val response: BookmarksResponse? =
                    if (!success || (download.httpStatusCode != 200 && download.httpStatusCode != 206)) {
                        // On a 403 the block still yields null, so the callback at the end runs
                        // now with the cached list. The refresher's outcome then triggers a second
                        // load or a second callback.
                        if (download.httpStatusCode == 403) {
                            authorizationTokenRefresher.refresh { result ->
                                if (result) {
                                    // Try again
                                    load(completion)
                                } else {
                                    Log.error("Authorization token failed with http status code: " +
                                            download.httpStatusCode.toString())
                                    this@BookmarksProvider.completion(getLastBookmarks())
                                }
                            }
                        }
                        null
                    } else try {
                        val type = object : TypeToken<BookmarksResponse>() {}.type
                        Gson().fromJson<BookmarksResponse>(download.responseAsUTF8String, type).apply {
                            // The ETag is stored only when parsing returns normally.
                            eTag = download.etag
                        }
                    } catch (error: Exception) {
                        // On a parse error the cache is left unchanged and the callback gets the
                        // current list.
                        Log.error(error)
                        null
                    }

                // A parsed reply replaces the cache entirely and is persisted.
                response?.also { updatedResponse ->
                    _lastBookmarks = updatedResponse.bookmarks
                    persistBookmarks()
                }

                // Passes the merged view, so edits that started after this request was sent still
                // appear.
                this@BookmarksProvider.completion(getLastBookmarks())
            }
        })

        downloadQueue.queueDownload(download)
    }

    fun refresh() {
        // Skipped while edits are pending; the last edit to succeed calls refresh again.
        if (editRequestsCount > 0) {
            return
        }
        // Installs an empty callback, replacing the completion of any pending load.
        load { }
    }

    override fun removeBookmark(
        pageNumber: Int,
        issueUuid: String,
        completion: BookmarksGateway.BookmarksGatewayCallback
    ) {
        val download = createDownload()
        download.requestMethod = URLDownload.RequestMethod.DELETE
        download.contentType = "application/json"

        // Prepare data
        val gson = Gson()
        // The body becomes {"deletions":[{"issue_uuid":"u1","page_number":3}]}; one deletion per
        // request.
        val deletions = listOf(
            hashMapOf<String, Any>(
                "issue_uuid" to issueUuid,
                "page_number" to pageNumber
            )
        )
        val jsonStringBody = gson.toJson(
            hashMapOf<String, Any>(
                "deletions" to deletions
            )
        )

        val charset = Charset.forName("UTF-8")
        val bytes = jsonStringBody.toByteArray(charset)
        download.bytesToUpload = bytes

        // The title is empty because the DELETE body identifies a bookmark by issue and page only.
        val bookmark = Bookmark(
            "",
            issueUuid,
            pageNumber,
            null
        )

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                // Follows the same order as addBookmark: decrement and clear the overlay, then
                // refresh on 2xx or retry on 403.
                editRequestsCount--
                bookmarksBeingRemoved.remove(bookmark)

                if (success && download.httpStatusCode / 100 == 2) {
                    refresh()
                    completion.onRequestFinished(true)
                } else if (download.httpStatusCode == 403) {
                    authorizationTokenRefresher.refresh { result ->
                        if (result) {
                            // Try again
                            removeBookmark(pageNumber, issueUuid, completion)
                        } else {
                            Log.error("Authorization token failed with http status code: " +
                                    download.httpStatusCode.toString())
                            completion.onRequestFinished(false)
                        }
                    }
                } else {
                    completion.onRequestFinished(false)
                }
            }
        })

        // Counted and overlaid before queueing, so isPageBookmarked reports false for this page
        // right away.
        editRequestsCount++
        bookmarksBeingRemoved.add(bookmark)

        downloadQueue.queueDownload(download)
    }
}
