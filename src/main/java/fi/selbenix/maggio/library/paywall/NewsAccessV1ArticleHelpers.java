/*
 * Decides how a news article may be opened under the version-1 access rules, combining the
 * paywall's per-article state with whether the user has full-article access. When an article is
 * opened through the metered paywall, it also consumes a meter use and reports the consumption to
 * analytics before granting access.
 */
package fi.selbenix.maggio.library.paywall;

import fi.selbenix.maggio.library.event.Gesture;
import fi.selbenix.maggio.library.news.NewsAccess;
import fi.selbenix.maggio.library.news.NewsAccessConfig;
import fi.selbenix.maggio.library.news.NewsArticle;
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener;
import fi.selbenix.maggio.library.news.analytics.PaywallAnalyticsHelperKt;

import kotlin.jvm.internal.Intrinsics;

public final class NewsAccessV1ArticleHelpers {
    public static final NewsAccessV1ArticleHelpers INSTANCE = new NewsAccessV1ArticleHelpers();

    private NewsAccessV1ArticleHelpers() {
    }

    public final V1ArticleOpenAccess hasV1ArticleOpenAccess(NewsArticle article, NewsAccess newsAccess, NewsPaywall newsPaywall, NewsAccessConfig.Version1 accessConfig, PageViewEventListener.PageViewEventNavigationSource navigationSource, String section) {
        Intrinsics.checkNotNullParameter(article, "article");
        Intrinsics.checkNotNullParameter(newsAccess, "newsAccess");
        Intrinsics.checkNotNullParameter(accessConfig, "accessConfig");
        Intrinsics.checkNotNullParameter(navigationSource, "navigationSource");
        Intrinsics.checkNotNullParameter(section, "section");
        NewsArticleAccessState newsArticleAccessStateV1AccessStateForArticle = newsPaywall != null ? newsPaywall.v1AccessStateForArticle(article, accessConfig) : null;
        boolean z = newsArticleAccessStateV1AccessStateForArticle == null;
        boolean z2 = !newsAccess.getUserHasAccessToFullArticles();
        boolean z3 = newsArticleAccessStateV1AccessStateForArticle instanceof NewsArticleAccessState.CanBeAccessedViaMeteredPaywall;
        boolean z4 = newsArticleAccessStateV1AccessStateForArticle instanceof NewsArticleAccessState.NeedsPremiumAccess;
        boolean z5 = article.getMeteredPaywallAccessType() == NewsArticle.MeteredPaywallAccess.FREE;
        // A metered state for a user without full access, or a premium state, skips this block and
        // ends in FullAccess below. Every other case is decided here.
        if ((!z2 || !z3) && !z4) {
            if (newsArticleAccessStateV1AccessStateForArticle instanceof NewsArticleAccessState.NoAccess) {
                return V1ArticleOpenAccess.NoAccess.INSTANCE;
            }
            // With no paywall state, a user without full access gets FreeArticle when the
            // article's metered access type is FREE, and NoAccess otherwise. A user with full
            // access, or any other state, gets FullAccess.
            return (z && z5 && z2) ? V1ArticleOpenAccess.FreeArticle.INSTANCE : (z && z2) ? V1ArticleOpenAccess.NoAccess.INSTANCE : V1ArticleOpenAccess.FullAccess.INSTANCE;
        }
        // newsPaywall is non-null here because a metered state can only come from it. The counts
        // passed to analytics are read after requestMeteredAccessToArticle has run.
        if (z3) {
            newsPaywall.requestMeteredAccessToArticle(article);
        }
        if (z3) {
            PaywallAnalyticsHelperKt.onArticlePaymeterConsumed(article, navigationSource, Gesture.TAP, section, newsPaywall.getNumberOfRemainingFreeArticles(), newsPaywall.getNumberOfUsedFreeArticles(), newsPaywall.getNumberOfFreeArticlesForPeriod(), newsPaywall.paymeterConsumedByArticle(article));
        }
        return V1ArticleOpenAccess.FullAccess.INSTANCE;
    }
}
