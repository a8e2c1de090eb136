/*
 * Pairs a found article with its tab configuration, if any.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.model.TabConfiguration

data class ArticleSearchResult(val article: NewsArticle, val tabConfig: TabConfiguration?)
