@file:JvmName("NewsArticleFragmentArticlesKt")

package fi.selbenix.maggio.library.news

import fi.selbenix.common.rx.valueOrThrow
import fi.selbenix.maggio.library.Provider

/** Returns the index of the first article in [entries()] that matches [predicate] */
internal fun NewsArticleFragmentArticles.articleIndex(
        predicate: (NewsArticleIdentification) -> Boolean
) = entries()
    .indexOfFirst { it.isArticle && predicate(it.article?.article!!) }
        .let { if (it < 0) null else it }

/** Returns the index of the first occurrence of [articleId] in [entries()] */
internal fun NewsArticleFragmentArticles.articleIndex(articleId: NewsArticleIdentification) =
        articleIndex { it == articleId }

/**
 * Returns the index of the first occurrence of an article with the same [NewsArticle.publisherId] and
 * [NewsArticle.contentHash] in [entries()]
 */
internal fun NewsArticleFragmentArticles.articleIndex(article: NewsArticle) =
        articleIndex { it.publisherId == article.publisherId && it.contentHash == article.contentHash }

/**
 * Narrows an entry to the Article case, or null for a slot ad.
 */
internal val NewsArticleFragmentArticles.SwiperEntry.article
    get() =
        when (this) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> this
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> null
        }
/**
 * Slot name for an ad entry, null for an article.
 */
internal val NewsArticleFragmentArticles.SwiperEntry.slotAd
    get() =
        when (this) {
            is NewsArticleFragmentArticles.SwiperEntry.Article -> null
            is NewsArticleFragmentArticles.SwiperEntry.SlotAd -> this.slotName
        }
/**
 * These flags follow from the nullable accessors above, so exactly one is true for any entry.
 */
internal val NewsArticleFragmentArticles.SwiperEntry.isArticle get() = article != null
internal val NewsArticleFragmentArticles.SwiperEntry.isSlotAd get() = slotAd != null

/**
 * Null for slot ads, so no network request is made for them.
 */
internal suspend fun NewsArticleFragmentArticles.SwiperEntry.articleFeedArticle() =
        article?.articleFeedArticle()

/**
 * Suspends until news networking is available, then throws if the article fetch fails instead of
 * returning null.
 */
internal suspend fun NewsArticleFragmentArticles.SwiperEntry.Article.articleFeedArticle() =
        Provider.newsNetworking.value()
    .articleFeedArticle(this.article.publisherId, this.article.contentHash)
    .valueOrThrow()
