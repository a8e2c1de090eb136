/*
 * Builds the openers for one incoming Intent and passes them to
 * ActivityIntentProcessor.checkForOpenData. An article opener is built only when a
 * PushNewsArticleProvider is given. The issue opener is chosen from the appConfig flags, and there
 * is none when appConfig is null or neither flag is set. The URL, tab and section openers are
 * always created. All openers are rebuilt on each checkIntent call.
 */
package fi.selbenix.maggio.library.notifications

import android.app.Activity
import android.content.Intent
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.ui.SignInCallbacks
import fi.selbenix.maggio.library.util.UniversalLinkParserResult

internal class IntentChecker(
        private val activity: Activity,
        private val newsArticleProvider: PushNewsArticleProvider?,
        private val userProfile: UserProfile,
        private val localeContext: LocaleContext,
        private val notificationManager: NotificationsManager?,
        private val appConfig: AppConfig?,
        private val openIssue: (issue: CatalogEntry, pageNumber: Int) -> Unit,
        private val displayIssue: (issue: CatalogEntry) -> Unit,
        private val showTab: (tabId: String) -> Unit,
        private val openSectionUrl: (section: UniversalLinkParserResult.SectionFrontUrl) -> Unit,
        private val issueAccessInformationProvider: IssueAccessInformationProvider,
        private val remoteArticlesPresenter: NewsRemoteArticlePresenter?) {

    fun checkIntent(intent: Intent) {
        // When a provider is given, the activity must implement SignInCallbacks, or the cast
        // throws ClassCastException. The access lambda builds NewsAccess from the all-access
        // product tags and the issue access provider. It falls back to
        // NewsFeedAccessConfig.empty() when the feed configuration or its accessConfig is null.
        val newsArticleOpener: IntentArticleOpener? = if (newsArticleProvider != null)
            NewsArticleOpener(
                    newsArticleProvider,
                    userProfile,
                    localeContext,
                    activity as SignInCallbacks,
                    activity,
                    remoteArticlesPresenter) { newsFeedClientConfiguration ->
                NewsAccess(
                        appConfig?.allAccessEntitlementProductTags,
                        issueAccessInformationProvider,
                        newsFeedClientConfiguration?.accessConfig ?: NewsFeedAccessConfig.empty(),
                )
            }.let { IntentArticleOpener(activity, it) }
        else null

        // Maggio takes precedence: if both flags are true, only IssueBookmarkOpener is used.
        val issueOpener: IIssueBookmarkOpener? = if (appConfig?.isMaggioEnabled == true) {
            IssueBookmarkOpener(
                    activity,
                    openIssue,
                    displayIssue)
        } else if (appConfig?.isEditionsSdkEnabled == true) {
            EditionBookmarkOpener()
        } else null

        // Null article or issue openers are passed through as null, so the processor must handle
        // their absence.
        ActivityIntentProcessor(
                notificationManager,
                newsArticleOpener,
                issueOpener?.let { IntentIssueBookmarkOpener(it) },
                IntentUrlOpener(activity),
                IntentTabOpener(showTab),
                IntentSectionUrlOpener(openSectionUrl)
        ).checkForOpenData(intent)
    }
}
