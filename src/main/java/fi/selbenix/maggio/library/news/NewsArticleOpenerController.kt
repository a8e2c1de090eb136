/*
 * Builds NewsArticleOpener instances from the user profile's app configuration. The access
 * information provider and the push article provider are created once per controller and shared by
 * every opener it returns. Each newArticleOpener call creates a new remote presenter and a lambda
 * that builds a fresh NewsAccess for each lookup.
 */
package fi.selbenix.maggio.library.news

import android.app.Activity
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.ui.SignInCallbacks

class NewsArticleOpenerController(
    private val activity: Activity,
    private val signInCallbacks: SignInCallbacks,
    private val userProfile: UserProfile,
) :
    NewsArticleOpenerFactory {

    private val issueAccessProvider =
        Provider.issueAccessInformationProvider.get() as IssueAccessInformationProvider

    /**
     * The filtered tab configurations are read once, when the controller is built.
     */
    private val pushNewsArticleProvider =
        PushNewsArticleProvider(userProfile.tabConfigurationsFilteredWithTabGroups ?: arrayOf())

    override fun newArticleOpener(): NewsArticleOpener? {
        // No opener is possible without an app config.
        userProfile.appConfig ?: return null

        // The access lambda falls back to an empty product-tag array and
        // NewsFeedAccessConfig.empty(true) when the feed configuration or its access config is
        // null.
        return NewsArticleOpener(
            pushNewsArticleProvider,
            userProfile,
            LocaleContextHolder.INSTANCE.localeContext,
            signInCallbacks,
            activity,
            userProfile.appConfig?.newsConfig?.remoteArticlesConfig?.let {
                NewsRemoteArticlePresenter(it)
            },
            { newsFeedClientConfiguration ->
                NewsAccess(
                    userProfile.appConfig?.allAccessEntitlementProductTags ?: arrayOf(),
                    issueAccessProvider,
                    newsFeedClientConfiguration?.accessConfig
                        ?: NewsFeedAccessConfig.empty(true)
                )
            }
        )
    }
}
