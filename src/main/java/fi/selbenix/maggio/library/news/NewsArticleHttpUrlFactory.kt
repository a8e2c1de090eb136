package fi.selbenix.maggio.library.news

import java.net.URI

object NewsArticleHttpUrlFactory {

    /**
     * Every URL from this object starts with this local server prefix, ending in a slash.
     */
    fun prefix(port: Int): String {
        return "http://localhost:$port/"
    }

    /** Provides URL to the app-assets folder under the global folder.
     * @param port The port number of the local server
     * @param subPath Optional subdirectory inserted between global/ and app-assets/
     * @return URL of the global app assets folder
     */
    fun appAssets(port: Int, subPath: String? = null): String {
        val builder = StringBuilder()
        builder.append(prefix(port))
        builder.append("global/")
        // The subPath is appended as is, so it must end with a slash to keep app-assets/ a
        // separate segment.
        if (subPath != null) {
            builder.append(subPath)
        }
        builder.append("app-assets/")
        return builder.toString()
    }

    /** Provides URL to an asset located in app-assets folder under global.
     * @param port The port number of the local server
     * @param path Relative path to the asset
     * @return Full URL of the asset
     */
    fun appAsset(port: Int, path: String): String {
        return appAssets(port) + path
    }

    /** Provides URL to an asset located in app-assets folder under global.
     * @param port The port number of the local server
     * @param path Relative path to the asset
     * @param subPath Optional subdirectory inserted between global/ and app-assets/
     * @return Full URL of the asset
     */
    fun appAsset(port: Int, path: URI, subPath: String? = null): String {
        // The URI is appended through its string form, after the app-assets folder.
        return appAssets(port, subPath) + path
    }

    /**
     * Provides path to article asset folder
     * @param port The port number of the local server
     * @param publisherId Id of the publisher
     * @param contentHash Hash of the content
     * @param path Subfolder path
     * @return A URL string to the asset folder
     */
    fun articleAssets(port: Int, publisherId: String, contentHash: String?, path: String? = null): String {
        val builder = StringBuilder()
        builder.append(articleUrl(port, publisherId, contentHash))
        // As with appAssets, the path is joined without a separator and needs its own trailing
        // slash.
        if (path != null) {
            builder.append(path)
        }
        builder.append("app-assets/")
        return builder.toString()
    }

    fun articleUrl(port: Int, article: NewsArticle): String {
        return articleUrl(port, article.publisherId, article.contentHash)
    }

    /**
     * Provides url to a news article
     * @param port Port of the internal httpserver
     * @param publisherId ID of the publisher
     * @param contentHash Content hash of the article
     * @return Absolute URL string pointing to the article, in the local server
     */
    fun articleUrl(port: Int, publisherId: String, contentHash: String?): String {
        val builder = StringBuilder()
        builder.append(prefix(port))
        // Both segments are passed through NewsArticleHttpServer.encode before being placed in the
        // path.
        builder.append(NewsArticleHttpServer.encode(publisherId))
        builder.append("/")
        if (contentHash != null) {
            builder.append(NewsArticleHttpServer.encode(contentHash))
        } else {
            builder.append("_")
        }
        builder.append("/")
        return builder.toString()
    }
}
