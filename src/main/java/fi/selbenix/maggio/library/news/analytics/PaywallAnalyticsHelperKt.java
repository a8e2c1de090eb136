/*
 * Records two paywall-related analytics events for news articles. Each helper builds a
 * Single<Event> through NewsAnalyticsHelperKt and hands it to the shared LibraryAnalytics.INSTANCE
 * writer. The two constants are the event names.
 */
package fi.selbenix.maggio.library.news.analytics;

import fi.selbenix.common.analytics.Event;
import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.event.LibraryAnalytics;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.rxjava.Single;

import kotlin.jvm.internal.Intrinsics;

public final class PaywallAnalyticsHelperKt {
    public static final String EVENT_ARTICLE_PAYMETER_CONSUMED = "Article: paymeter consumed";
    public static final String EVENT_ARTICLE_GET_ACCESS_TAPPED = "Article: Get access tapped";

    /**
     * The four object arguments are null-checked and throw on null. The index, count and
     * throttling values pass unchanged into articleEventWithName, together with the article,
     * navigation source, gesture and section, under the paymeter-consumed event name.
     */
    public static final void onArticlePaymeterConsumed(NewsArticle article, PageViewEventListener.PageViewEventNavigationSource navigationSource, Gesture gesture, String section, int articleIndex, int sectionIndex, int articleCount, boolean isThrottableByContent) {
        Intrinsics.checkNotNullParameter(article, "article");
        Intrinsics.checkNotNullParameter(navigationSource, "navigationSource");
        Intrinsics.checkNotNullParameter(gesture, "gesture");
        Intrinsics.checkNotNullParameter(section, "section");
        LibraryAnalytics libraryAnalytics = LibraryAnalytics.INSTANCE;
        Single<Event> articleEventWithName = NewsAnalyticsHelperKt.articleEventWithName(EVENT_ARTICLE_PAYMETER_CONSUMED, article, navigationSource, gesture, section, articleIndex, sectionIndex, articleCount, isThrottableByContent);
        libraryAnalytics.write(articleEventWithName);
    }

    /**
     * Carries less context than the paymeter-consumed event. Only the article's publisher id and
     * content hash are attached to a plain event created from the get-access name.
     */
    public static final void onPaymeterGetAccessTapped(NewsArticle article) {
        Intrinsics.checkNotNullParameter(article, "article");
        LibraryAnalytics libraryAnalytics = LibraryAnalytics.INSTANCE;
        Single<Event> libraryEventWithArticleParameters = NewsAnalyticsHelperKt.libraryEventWithArticleParameters(Event.Companion.create(EVENT_ARTICLE_GET_ACCESS_TAPPED), article.getPublisherId(), article.getContentHash());
        libraryAnalytics.write(libraryEventWithArticleParameters);
    }
}
