/*
 * Opens a news article on screen, either from a publisher item id (push notification or link) or
 * from an article object already in hand. openArticleId looks the id up through
 * PushNewsArticleProvider, builds and refreshes a NewsAccess for the feed configuration it finds,
 * and then takes one of three paths: remote presentation when there is no local article, a
 * fragment push when both article and feed configuration exist, or a warning.
 * Provider.useSingleArticleReader is read on each call and picks between the reader fragment and
 * the classic article fragment. Completion gets whether anything was shown, except on the remote
 * path, where the presenter receives it.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.common.Log
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.paywall.NewsPaywall
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * remoteArticlesPresenter is null when the app config has no remote articles configuration, and
 * newsAccessProvider builds a new NewsAccess for each feed configuration it is given.
 */
class NewsArticleOpener internal constructor(
    private val newsArticleProvider: PushNewsArticleProvider,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val signInCallbacks: SignInCallbacks,
    private val activity: Activity,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?,
    private val newsAccessProvider: (NewsFeedClientConfiguration?) -> NewsAccess,
) {

    /**
     * Null when the app config has no paywall configuration.
     */
    private val paywall = Provider.paywall.value as NewsPaywall?

    fun openArticleId(
        id: String,
        groupId: String?,
        navigationSource: PageViewEventListener.PageViewEventNavigationSource,
        forceSingleArticle: Boolean,
        updateFrontTab: Boolean,
        completion: ((Boolean) -> Unit)?,
    ) {
        // All branching runs inside the lookup callback, and either the article or the feed
        // configuration it receives can be null.
        newsArticleProvider.findArticleForPublisherItemId(id) { article, feedConfig ->

            val newsAccess = newsAccessProvider(feedConfig)
            // Refreshed before its entitlements or the access object itself are handed to the
            // presenter or fragments below.
            newsAccess.refresh()

            // No local article, so the id is passed to the remote presenter. When there is no
            // presenter and no article, this falls through to the warning and completion is called
            // with false.
            if (article == null && this.remoteArticlesPresenter != null) {
                // This opener does not call completion on this path; the presenter is given it
                // instead.
                remoteArticlesPresenter.presentArticleWithId(
                    id,
                    activity,
                    navigationSource,
                    updateFrontTab,
                    userProfile,
                    newsAccess.accessEntitlements,
                    completion
                )
            } else if (article != null && feedConfig != null) {
                // A local article whose feed config has no display configuration makes this branch
                // throw at the !! below, while the classic branch passes that value on unchanged.
                if (Provider.useSingleArticleReader.value) {
                    val connector = feedConfig.articlesDisplayConfiguration!!
                    // The paywall context always records SECTION_FRONT, while the push below uses
                    // the caller's navigationSource.
                    val paywallContext = PaywallContext(
                        paywall,
                        newsAccess,
                        PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                        userProfile,
                        null,
                        localeContext
                    )

                    val pushed = NewsArticleReaderFragment.pushArticleFragment(
                        activity,
                        article,
                        connector,
                        "",
                        navigationSource,
                        paywallContext
                    )
                    completion?.invoke(pushed)
                } else {
                    // A caller-supplied groupId wins. Otherwise it is derived from the feed URL,
                    // for example "_richie_library_" when the app config has no tab groups.
                    val resolvedGroupId = groupId ?: groupIdForFeedUrl(feedConfig.url)

                    RichieErrorReporting.INSTANCE.addBreadcrumb("Opening article from id, origin is push notification, link or universal link")
                    // A missing group id is only reported; the article is still pushed below with
                    // a null group id.
                    if (resolvedGroupId == null) {
                        RichieErrorReporting.INSTANCE.sendErrorReport("Article was found among our local articles but we don't have a group id for it.",
                            "Extra info",
                            mapOf(
                                "ARTICLE_UUID" to article.uuid(),
                                "PUBLISHER_UUID" to article.publisherId,
                                "SECTION_URL" to article.sourceFeedUrl,
                                "FEED_CONFIG_URL" to feedConfig.url)
                        )
                    }

                    // forceSingleArticle turns off swiping, and the fragment is always pushed
                    // modally.
                    val pushed = NewsArticleFragment.pushNewsArticleFragment(
                        activity,
                        newsAccess,
                        userProfile,
                        feedConfig.articlesDisplayConfiguration,
                        feedConfig.adSlotIdentifier,
                        localeContext,
                        signInCallbacks,
                        navigationSource,
                        article,
                        paywall,
                        resolvedGroupId,
                        swipeDisabled = forceSingleArticle,
                        updateFrontTabTracker = updateFrontTab,
                        modal = true
                    )
                    completion?.invoke(pushed)
                }
            } else {
                // Completion reports that nothing was shown on this path.
                Log.warn("Did not get required information for showing article.")
                completion?.invoke(false)
            }
        }
    }

    /**
     * Contentless articles are opened by publisher id through the remote presenter, which does
     * nothing if there is none, and completion then gets false. Articles with content are
     * pushed directly.
     */
    fun openRemoteArticle(article: NewsArticle, completion: (Boolean) -> Unit) {
        // When no presenter exists, the elvis branch reports false to completion.
        if (article.isContentless) {
            remoteArticlesPresenter?.presentArticleWithId(
                article.publisherId,
                activity,
                PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                false,
                userProfile,
                null,
                completion
            ) ?: completion(false)
        } else {
            val pushed = if (Provider.useSingleArticleReader.value) {
                // The !! requires both a remote presenter and its single-article display
                // configuration, while the classic branch below tolerates null.
                NewsArticleReaderFragment.pushArticleFragment(
                    activity,
                    article,
                    remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration!!,
                    "",
                    PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                    null
                )
            } else {
                NewsArticleFragment.pushNewsArticleFragmentForRemoteArticle(
                    activity,
                    article,
                    remoteArticlesPresenter?.config?.singleArticleDisplayConfiguration,
                    PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                    false,
                    userProfile,
                    null
                )
            }

            completion(pushed)
        }
    }

    /**
     * Returns null when the profile has no app config. Without tab groups it returns a fixed
     * library id. With tab configurations, it finds the first tab whose feed URL equals feedUrl
     * and then the first group holding that tab's identifier, giving the group's name; for
     * example, a match in group "Main" yields "Main". If either lookup fails, or if tab groups
     * exist without tab configurations, the result is null. The return null inside run leaves the
     * whole function, because run is inline.
     */
    private fun groupIdForFeedUrl(feedUrl: String?): String? {
        return userProfile.appConfig?.run {
            // Special case for when tab groups are not configured
            if (tabGroups == null) {
                "_richie_library_"
            } else if (tabConfigurations != null) {
                val tabConfig = tabConfigurations.firstOrNull {
                    // A null feedUrl also matches a tab that has no newsFeedConfig or whose url is
                    // null, since both sides are null.
                    it.newsFeedConfig?.url == feedUrl
                } ?: return null

                tabGroups.firstOrNull {
                    it.hasTabId(tabConfig.identifier)
                }?.name
            } else {
                null
            }
        }
    }

}
