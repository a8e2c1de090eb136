package fi.selbenix.maggio.library.news

import android.webkit.MimeTypeMap
import fi.iki.elonen.NanoHTTPD
import fi.iki.elonen.NanoHTTPD.Response
import fi.iki.elonen.NanoHTTPD.Response.Status.BAD_REQUEST
import fi.iki.elonen.NanoHTTPD.Response.Status.INTERNAL_ERROR
import fi.iki.elonen.NanoHTTPD.Response.Status.NOT_FOUND
import fi.iki.elonen.NanoHTTPD.Response.Status.OK
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.asset.BlockingFileInputStream
import fi.selbenix.maggio.library.news.asset.NewsLocalFileResponse
import fi.selbenix.maggio.library.standalone.R
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import org.chromium.net.CronetEngine

/**
 * Serves article content to a web view over a local NanoHTTPD server: files from the assets
 * directory, the MRAID script with an injection context appended, and remote article HTML and
 * assets fetched through NewsNetworking. Requests are routed by their first path segments, either
 * "global" or a publisher id followed by a content hash.
 */
class NewsArticleHttpServer(
    private val assetsDir: () -> String?,
    private val mraidFileProvider: () -> File?,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val newsConfig: NewsConfig?,
    mode: Int = AUTO
) : HttpServerResponseProvider, NewsArticleHttpServerFullArticleProvider {

    private val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()
    /**
     * The implementation gets this instance as its response provider, so each incoming request
     * ends up in handleRequest.
     */
    private val server: NewsArticleHttpServerImplementation = NewsArticleHttpServerImplementation(this, mode)
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Stays null unless both a Cronet engine and a remote download base URL exist; every route
     * that needs it then returns an error response.
     */
    private val newsNetworking: NewsNetworking?

    init {
        val cronetInstance: CronetEngine? = Provider.newsCronetInstance.value
        val feedFilterFunctionJs = newsConfig?.feedFilterFunctionJs
        // The feed transformer exists only when the config carries a filter function.
        val transformer = if (feedFilterFunctionJs != null) FeedTransformer(feedFilterFunctionJs) else null
        newsNetworking = when {
            cronetInstance == null -> null
            newsConfig?.remoteArticlesConfig?.remoteArticlesDownloadBaseUrl == null -> null
            else -> NewsNetworking(
                cronetInstance, transformer,
                newsConfig.remoteArticlesConfig.remoteArticlesDownloadBaseUrl
            )
        }
    }

    val listeningPort: Int
        get() = server.listeningPort

    /**
     * The port is read after start, so the log shows the port actually bound.
     */
    fun start() {
        // false keeps the server thread non-daemon.
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false)
        Log.debug("NewsArticleHttpServer: Starting at port $listeningPort")
    }

    fun stop() {
        server.stop()
        Log.debug("NewsArticleHttpServer: Stopping at port $listeningPort")
    }

    /**
     * Routes one request. For example, "/pub---forward-slash---x/abc/images/a.png" splits into
     * ["", "pub---forward-slash---x", "abc", "images", "a.png"], giving publisher "pub/x", content
     * hash "abc" and sub path "images/a.png", which is fetched remotely as an article asset.
     */
    override fun handleRequest(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response {
        Log.debug("NewsArticleHttpServer: Handling request ${session.uri}")
        val path = session.uri

        // Top-level asset paths are served straight from the assets directory, with no publisher
        // or hash segments.
        if (path.startsWith("/app-assets/")) {
            // A missing assets directory gives 404.
            val dir = assetsDir() ?: return notFoundResponse()

            val file = assetFile(dir, path.removePrefix("/app-assets/")) ?: return notFoundResponse()

            // The path passed to assetFile has the prefix removed, but the mime type is derived
            // from the full request path, which ends in the same extension.
            return if (file.exists()) NanoHTTPD.newChunkedResponse(OK, mimeTypeForFile(path), NewsLocalFileResponse.Factory.createFileWaitingInputStream(file.absolutePath, executor, callbackExecutor)) else notFoundResponse()
        }

        // The leading slash makes element 0 empty, so "/foo" gives ["", "foo"], which has fewer
        // than three elements and yields 400.
        val pathSegments = path.split("/").toMutableList()
        if (pathSegments.size < 3) return badRequestResponse()
        var injectionContext: String? = null

        // An optional "injectionContext-" segment is taken out of the path before routing
        if (pathSegments[2].startsWith("injectionContext-")) {
            injectionContext = pathSegments[2].substringAfter("injectionContext-")
            // Removing the segment shifts the later segments left, so the fixed indices below work
            // the same with or without an injection context.
            pathSegments.removeAt(2)
        }

        if (pathSegments[1] == "global") {
            // For "/global/app-assets/mraid.js" the segments from index 2 join to
            // "app-assets/mraid.js".
            val subPath = pathSegments.subList(2, pathSegments.size).joinToString("/")
            when {
                subPath == "app-assets/mraid.js" -> {
                    // A missing MRAID file is reported as 500, while a missing asset directory is
                    // reported as 404.
                    val mraidFile = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()
                    return handleMraid(mraidFile, injectionContext)
                }
                subPath.startsWith("app-assets/") -> {
                    val dir = assetsDir() ?: return notFoundResponse()
                    // Index 3 skips the "app-assets" segment, so only the path inside the assets
                    // directory is resolved.
                    val file = assetFile(dir, pathSegments.subList(3, pathSegments.size).joinToString("/")) ?: return notFoundResponse()
                    if (!file.exists()) return notFoundResponse()
                    return NanoHTTPD.newChunkedResponse(OK, mimeTypeForFile(path), NewsLocalFileResponse.Factory.createFileWaitingInputStream(file.absolutePath, executor, callbackExecutor))
                }
                else -> {
                    return notFoundResponse()
                }
            }
        } else {
            val publisherId = decode(pathSegments[1])
            // The segment "_" means the article has no content hash.
            val contentHash = if (pathSegments[2] == "_") null else decode(pathSegments[2])
            val subPath = pathSegments.subList(3, pathSegments.size).joinToString("/")
            when {
                subPath == "mraid.js" || subPath == "app-assets/mraid.js" -> {
                    val mraidFile = mraidFileProvider()?.absoluteFile ?: return internalErrorResponse()
                    return handleMraid(mraidFile, publisherId, contentHash, injectionContext)
                }
                // An empty sub path asks for the article page itself. Each failure still answers
                // 200 with the localized error page, unlike the asset branch below, which uses
                // real error statuses.
                subPath.isEmpty() -> {
                    if (newsNetworking == null) return okBadRequestResponse()
                    return when (val articleHtmlResult = newsNetworking.fetchArticleHtml(publisherId, contentHash)) {
                        is NewsNetworkingResult.Ok -> {
                            NanoHTTPD.newChunkedResponse(OK, articleHtmlResult.mimeType, articleHtmlResult.content)
                        }
                        is NewsNetworkingResult.ContentError -> {
                            okInternalErrorResponse()
                        }
                        is NewsNetworkingResult.DownloadError -> {
                            okInternalErrorResponse()
                        }
                        is NewsNetworkingResult.HttpError -> {
                            okNotFoundResponse()
                        }
                    }
                }
                // Any sub path outside "app-assets/" is treated as an asset of the remote article.
                !subPath.startsWith("app-assets/") -> {
                    if (newsNetworking == null) return badRequestResponse()
                    return when (val assetResult = newsNetworking.fetchArticleAsset(publisherId, contentHash, subPath)) {
                        is NewsNetworkingResult.Ok -> {
                            NanoHTTPD.newChunkedResponse(OK, assetResult.mimeType, assetResult.content)
                        }
                        is NewsNetworkingResult.ContentError -> {
                            internalErrorResponse()
                        }
                        is NewsNetworkingResult.DownloadError -> {
                            internalErrorResponse()
                        }
                        is NewsNetworkingResult.HttpError -> {
                            notFoundResponse()
                        }
                    }
                }
                else -> {
                    val dir = assetsDir() ?: return notFoundResponse()
                    // Index 4 drops the publisher, hash and "app-assets" segments.
                    val file = assetFile(dir, pathSegments.subList(4, pathSegments.size).joinToString("/")) ?: return notFoundResponse()
                    if (!file.exists()) return notFoundResponse()
                    else return NanoHTTPD.newChunkedResponse(OK, mimeTypeForFile(path), NewsLocalFileResponse.Factory.createFileWaitingInputStream(file.absolutePath, executor, callbackExecutor))
                }
            }
        }
    }

    /**
     * Blocks the request thread on the latch until articleFeedArticle reports either success or an
     * error. On error the article stays null, so the result is 404 with no body.
     */
    private fun handleMraid(mraidFile: File, publisherId: String, contentHash: String?, injectionContext: String?): NanoHTTPD.Response {
        if (newsNetworking == null) return badRequestResponse()
        // An unreadable MRAID file gives 404 with a null body.
        val mraid = Helpers.loadStringFromDisk(mraidFile) ?: return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)
        var article: NewsArticleFeedArticle? = null

        val countDownLatch = CountDownLatch(1)
        newsNetworking.articleFeedArticle(publisherId, contentHash).subscribeBy({ error ->
            Log.warn("Error creating Mraid injection context for $publisherId/$contentHash: $error")
            countDownLatch.countDown()
        }) {
            article = it
            countDownLatch.countDown()
        }
        // The latch is counted down in both callbacks, so await returns after exactly one of them
        // has run.
        countDownLatch.await()

        article?.let {
            val stream = BlockingFileInputStream()
            addMraidToStream(mraid, stream, it, injectionContext)
            // The stream already holds its bytes before it is handed to the response.
            return NanoHTTPD.newChunkedResponse(OK, "application/javascript", stream)
        }

        return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)
    }

    /**
     * Unlike the article variant, this one does not need newsNetworking. The stream is returned as
     * soon as the context subscription is made, and addMraidToStream fills it from the callback.
     */
    private fun handleMraid(mraidFile: File, injectionContext: String?): NanoHTTPD.Response {
        val mraid = Helpers.loadStringFromDisk(mraidFile) ?: return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "application/javascript", null)

        val stream = BlockingFileInputStream()
        addMraidToStream(mraid, stream, injectionContext)
        return NanoHTTPD.newChunkedResponse(OK, "application/javascript", stream)
    }

    /**
     * Runs synchronously: the script followed by the generated context is set as the stream's
     * bytes before returning.
     */
    private fun addMraidToStream(mraid: String, stream: BlockingFileInputStream, article: NewsArticleFeedArticle, injectionContext: String?) {
        val byt = """
            $mraid
            
            ${generateMraidInjectionContext(article, injectionContext)}
        """
            .toByteArray()
        stream.bytesAreInMemory(byt)
    }

    private fun addMraidToStream(mraid: String, stream: BlockingFileInputStream, injectionContext: String?) {
        generateMraidInjectionContext(injectionContext).subscribeBy({
            Log.warn("Error creating Mraid injection context: $it")
            // On failure the stream is still given bytes, but an empty array, so the response body
            // is empty rather than a script without context.
            stream.bytesAreInMemory(byteArrayOf())
        }) {
            val byt = """
                        $mraid
                        
                        ${it}
                    """
                .toByteArray()
            stream.bytesAreInMemory(byt)
        }
    }

    /**
     * Returns null when remote networking is not configured.
     */
    override fun getFullArticle(publisherId: String, contentHash: String?): NewsArticleFeedArticle? {
        return newsNetworking?.fetchArticle(publisherId, contentHash)
    }

    private fun htmlResponse(status: NanoHTTPD.Response.IStatus, txt: String = ""): NanoHTTPD.Response {
        return NanoHTTPD.newFixedLengthResponse(status, "text/html", txt)
    }

    /**
     * Localized message page that the ok* responses send with status 200 in place of a real error
     * status.
     */
    private fun makeErrorHTML(): String {
        return """
    <!DOCTYPE html>
    <html>
        <head>
            <title></title>
            <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no'>
            <style>
                p { font: -apple-system-body; text-align: center; margin-top: 8ex; }
            </style>
        </head>
        <body>
            <p>
                ${localeContext.getString(R.string.ui_unable_to_load_article)}
            </p>
        </body>
    </html>
    """
    }

    private fun badRequestResponse(): NanoHTTPD.Response {
        return htmlResponse(BAD_REQUEST)
    }

    private fun notFoundResponse(): NanoHTTPD.Response {
        return htmlResponse(NOT_FOUND)
    }

    private fun internalErrorResponse(): NanoHTTPD.Response {
        return htmlResponse(INTERNAL_ERROR)
    }

    /**
     * The intended status is only logged, while the client receives 200 and the error page.
     */
    private fun okNotFoundResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.NOT_FOUND.description}")
        return htmlResponse(OK, makeErrorHTML())
    }

    private fun okInternalErrorResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.INTERNAL_ERROR.description}")
        return htmlResponse(OK, makeErrorHTML())
    }

    private fun okBadRequestResponse(): NanoHTTPD.Response {
        Log.error("Error serving article: ${NanoHTTPD.Response.Status.BAD_REQUEST.description}")
        return htmlResponse(OK, makeErrorHTML())
    }

    /**
     * The mime type is derived from the request path through the shared MimeTypeMap.
     */
    private fun mimeTypeForFile(path: String) = NewsArticleHttpServerKt.mimeType(path, mimeTypeMap)

    /**
     * Resolves a relative path inside dir and returns null when the canonical result falls outside
     * it. For example, "../secret" resolves above dir and gives null. A trailing separator is
     * added to the base, so a sibling such as "/assets2/x" does not pass as being under "/assets".
     * An IOException also gives null, which callers turn into 404.
     */
    private fun assetFile(dir: String, relativePath: String): File? {
        val file = File(dir, relativePath)
        return try {
            val basePath = File(dir, "").canonicalFile.path.let { if (it.endsWith(File.separator)) it else it + File.separator }
            if (file.canonicalFile.path.startsWith(basePath)) file else null
        } catch (e: java.io.IOException) {
            null
        }
    }

    companion object {
        // Stands in for slashes inside a single encoded path component.
        private const val forwardSlashReplacement = "---forward-slash---"

        /**
         * Lets an id containing slashes travel as one path segment. For example, "a/b" becomes
         * "a---forward-slash---b", and decode in handleRequest turns it back.
         */
        fun encode(component: String): String {
            return component.replace("/", forwardSlashReplacement)
        }

        fun decode(component: String): String {
            return component.replace(forwardSlashReplacement, "/")
        }

        /**
         * Default mode handed to NewsArticleHttpServerImplementation.
         */
        const val AUTO = 0
    }

}
