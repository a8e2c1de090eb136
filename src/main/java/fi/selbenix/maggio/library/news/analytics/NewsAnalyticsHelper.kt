/*
 * Builds analytics events for articles. onArticlesViewClosed asks articleEventWithName for an
 * "Article: closed" event and writes it. articleEventWithName adds gesture, navigation and
 * paymeter attributes, then uses the publisher id and content hash to look up the feed article.
 * The feed article's raw values are copied onto the event, and the result comes back as a Single.
 * Tab analytics data is parsed separately from JSON into a map.
 */
package fi.selbenix.maggio.library.news.analytics

import com.fasterxml.jackson.databind.ObjectMapper
import fi.selbenix.common.analytics.Event
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.event.Gesture
import fi.selbenix.maggio.library.event.LibraryAnalytics
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.rxjava.Single

/**
 * The whole raw value map goes under the single key "article", so null rawValues still gives an
 * entry holding an empty map.
 */
fun analyticsParametersFromArticleFeedArticle(article: NewsArticleFeedArticle): Map<String, Any?> =
        mapOf("article" to article.rawValues.orEmpty())

/**
 * Unlike the function above, this returns rawValues as it is, null included.
 */
fun analyticsDataFromArticle(article: NewsArticleFeedArticle): Map<String, Any?>? =
        article.rawValues

fun onArticlesViewClosed(article: NewsArticle,
                         navigationSource: PageViewEventListener.PageViewEventNavigationSource,
                         gesture: Gesture,
                         section: String,
                         paymeterRemainingCount: Int,
                         paymeterConsumedCount: Int,
                         freeArticlesForPeriod: Int,
                         paymeterConsumed: Boolean) {
    LibraryAnalytics.write(articleEventWithName("Article: closed",
            article,
            navigationSource,
            gesture,
            section,
            paymeterRemainingCount,
            paymeterConsumedCount,
            freeArticlesForPeriod,
            paymeterConsumed))
}

fun articleEventWithName(eventName: String,
                         article: NewsArticle,
                         navigationSource: PageViewEventListener.PageViewEventNavigationSource,
                         gesture: Gesture,
                         section: String,
                         paymeterRemainingCount: Int,
                         paymeterConsumedCount: Int,
                         freeArticlesForPeriod: Int,
                         paymeterConsumed: Boolean): Single<Event> {

    val baseEvent = Event.create(eventName)
            .withAttribute("Gesture", gesture.value)
            .withAttribute("NavigationSource", navigationSource.toString().lowercase())
            .withAttribute("Section", section)
            .withAttribute("PaymeterRemainingCount", paymeterRemainingCount)
            .withAttribute("PaymeterConsumedCount", paymeterConsumedCount)
            .withAttribute("FreeArticlesForPeriod", freeArticlesForPeriod)
            .withAttribute("PaymeterConsumed", paymeterConsumed)

    return libraryEventWithArticleParameters(baseEvent, article.publisherId, article.contentHash)
}

fun libraryEventWithArticleParameters(sourceEvent: Event, publisherId: String, contentHash: String?): Single<Event> {
    // Takes the first networking instance emitted, asks it for the feed article, and hands that
    // article to the overload below.
    return Provider.newsNetworking.observable.firstOrError()
            .flatMap { it.articleFeedArticle(publisherId, contentHash) }
            .flatMap { libraryEventWithArticleParameters(sourceEvent, it) }
}

fun libraryEventWithArticleParameters(sourceEvent: Event, article: NewsArticleFeedArticle): Single<Event> {
    // Folding from sourceEvent adds each parameter in turn. Today that is one attribute,
    // "article", holding the raw value map.
    val event = analyticsParametersFromArticleFeedArticle(article).entries.fold(sourceEvent) { acc, entry ->
        acc.withAttribute(entry.key, entry.value)
    }

    return Single.fromCallable { event }
}

fun analyticsSectionDataFromTabConfig(tabConfiguration: TabConfiguration?): HashMap<*, *>? {
    return if (tabConfiguration != null) {
        try {
            // Parses the tab's analyticsData JSON into a plain map. Any parse failure yields null
            // rather than an error, as a null tab does.
            ObjectMapper().readValue(tabConfiguration.analyticsData, HashMap::class.java)
        } catch (ignored: Exception) {
            null
        }
    } else {
        null
    }
}
