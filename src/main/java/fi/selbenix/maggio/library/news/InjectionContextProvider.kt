/*
 * Builds the statement that assigns richie.injectedClientContext for an MRAID page. It combines
 * article analytics data, the local news feed ids and any injection context registered under a
 * guid. Every overload ends in the map-based function, and the others only decide where the
 * analytics map comes from.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.common.analytics.http.AnalyticsJsonWrapper
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.news.analytics.NewsArticleAnalyticsDataAggregator
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.rxjava.Single
import java.util.concurrent.ConcurrentHashMap

fun generateMraidInjectionContext(injectionContextGuid: String?): Single<String> {
    return Single.just(
        generateMraidInjectionContext(NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson() ?: emptyMap(), injectionContextGuid)
    )
}

/**
 * With a publisher id, the article is fetched through the first networking instance emitted, and
 * its analytics are used. Without one, analytics are built with no article.
 */
fun generateMraidInjectionContext(publisherId: String?, contentHash: String?, injectionContextGuid: String?): Single<String> {
    return if (publisherId != null) {
        Provider.newsNetworking.observable
            .firstOrError()
            .flatMap {
                it.articleFeedArticle(publisherId, contentHash)
            }
            .map { article ->
                val analyticsData = NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(article) ?: emptyMap()
                generateMraidInjectionContext(analyticsData, injectionContextGuid)
            }
    } else {
        Single.just(generateMraidInjectionContext(NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson() ?: emptyMap(), injectionContextGuid))
    }
}

fun generateMraidInjectionContext(article: NewsArticleFeedArticle, injectionContextGuid: String?): String {
    return generateMraidInjectionContext(NewsArticleAnalyticsDataAggregator.configuredInstance?.analyticsContextJson(article) ?: emptyMap(), injectionContextGuid)
}

fun generateMraidInjectionContext(articleAnalyticsMap: Map<String, Any?>, injectionContextGuid: String?): String {
    // Working on a copy leaves the caller's map unmodified.
    val map = articleAnalyticsMap.toMutableMap().toMutableMap()
    val article = map["article"]
    // The existing article value is nested one level deeper: {"article": A} becomes {"article":
    // {"article": A}}. With no article key, the inner value is null.
    map["article"] = mutableMapOf(Pair("article", article))
    // add extra data and context here
    map["richie_local_news_ids"] = Provider.localNewsFeedIdListManager.get()?.ids ?: emptyArray<String>()
    // Registered context entries are merged last, so they override analytics keys and
    // richie_local_news_ids of the same name.
    val context = if (injectionContextGuid != null) InjectionContextProvider.contexts[injectionContextGuid]?.context else null
    if (context != null) {
        map.putAll(context)
    }

    return "${"richie.injectedClientContext"} = ${AnalyticsJsonWrapper(map)}"
}

/**
 * The injection contexts of the purchase flow pages loaded through the local HTTP server, by
 * uuid, so a page's "injectionContext-<uuid>/" path finds its context.
 */
object InjectionContextProvider {
    /**
     * A ConcurrentHashMap lets threads register and look up contexts without extra locking, and it
     * rejects null keys and values.
     */
    val contexts: MutableMap<String, PurchaseFlowViewPresenter.InjectionContext> = ConcurrentHashMap()
}
