/*
 * Fetches one news article by id: downloadArticle appends the id as a path segment to the base
 * URL, loads the response into memory through the URL factory, and parseArticle decodes the UTF-8
 * bytes as JSON on the CPU context.
 */
package fi.selbenix.maggio.library.news.remote

import android.net.Uri
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsFeedParser
import kotlinx.coroutines.withContext
import java.net.URL

class NewsArticleDownloader(
  private val baseUrl: URL,
  private val urlAsyncFactory: UrlAsyncFactory
) {
  private suspend fun parseArticle(data: ByteArray?): NewsArticle {
    // A null body is turned into a thrown exception, so callers see it as a failed suspend call.
    if (data == null) {
      throw Exception("No article data downloaded")
    }
    val json = data.toString(Charsets.UTF_8)
    return withContext(CoroutineContexts.cpu) {
      NewsFeedParser.singleArticleGson().fromJson(
        json,
        NewsArticle::class.java
      )
    }
  }

  suspend fun downloadArticle(articleId: String): NewsArticle {
    val builder = Uri.parse(baseUrl.toString()).buildUpon()
    builder.appendPath(articleId)
    val endpointUrl = builder.build().toString()
    val response = urlAsyncFactory.makeMemory(endpointUrl)
    return parseArticle(response.bytes)
  }
}
