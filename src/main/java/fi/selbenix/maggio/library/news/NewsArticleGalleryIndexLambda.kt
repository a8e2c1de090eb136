/*
 * Predicate matching any identification whose publisherId equals the given feed article's.
 */
package fi.selbenix.maggio.library.news

class NewsArticleGalleryIndexLambda(private val article: NewsArticleFeedArticle) : Function1<NewsArticleIdentification, Boolean> {
  override fun invoke(it: NewsArticleIdentification): Boolean = it.publisherId == article.publisherId
}
