/*
 * Handles a tapped or incoming link by trying, in order, purchase-flow callbacks and then the
 * universal-link parser, and runs the matching host callback or opener. Purchase-flow URLs go to
 * the sign-in, subscribe or register lambdas. Article IDs are opened through a NewsArticleOpener
 * built on demand. Section results go to the section lambdas, and editions go to an issue opener
 * picked once from AppConfig. Each branch reports through the completion callback and returns a
 * UniversalLinkAction naming what was done. invalidate passes straight on to the parser.
 */
package fi.selbenix.maggio.library.util

import android.app.Activity

import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleOpener
import fi.selbenix.maggio.library.news.PushNewsArticleProvider
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.news.paywall.PurchaseFlowWebViewCallbacks
import fi.selbenix.maggio.library.news.remote.NewsRemoteArticlePresenter
import fi.selbenix.maggio.library.notifications.EditionBookmarkOpener
import fi.selbenix.maggio.library.notifications.IIssueBookmarkOpener
import fi.selbenix.maggio.library.notifications.IssueBookmarkOpener
import fi.selbenix.maggio.library.paywall.NewsFeedAccessConfig
import fi.selbenix.maggio.library.ui.SignInCallbacks

/**
 * Opens the given link either as a purchase flow callback or as a universal link
 * (article, section front, section front url or edition).
 */
class UniversalLinkOpener(
    universalLinkParserJs: String,
    private val activity: Activity,
    private val newsArticleProvider: PushNewsArticleProvider?,
    private val userProfile: UserProfile,
    private val localeContext: LocaleContext,
    private val appConfig: AppConfig?,
    private val openIssue: (CatalogEntry, Int) -> Unit,
    private val displayIssue: (CatalogEntry) -> Unit,
    private val sectionIdFound: (String?) -> Unit,
    private val sectionUrlFound: (UniversalLinkParserResult.SectionFrontUrl?) -> Unit,
    private val signIn: (Map<String, String>) -> Unit,
    private val registerNewUser: (Map<String, String>) -> Unit,
    private val purchaseFlow: (Map<String, String>) -> Unit,
    private val issueAccessInformationProvider: IssueAccessInformationProvider,
    private val remoteArticlesPresenter: NewsRemoteArticlePresenter?
) {

    private val universalLinkParser = UniversalLinkParser(universalLinkParserJs)

    /**
     * Chosen once at construction: if both flags are on, the Maggio check wins. A null appConfig,
     * or neither flag set, leaves this null, so edition links later come back NOT_HANDLED.
     */
    private val issueBookmarkOpener: IIssueBookmarkOpener? =
        if (appConfig?.isMaggioEnabled() == true) {
            IssueBookmarkOpener(
                activity,
                openIssue,
                displayIssue
            )
        } else if (appConfig?.isEditionsSdkEnabled() == true) {
            EditionBookmarkOpener()
        } else {
            null
        }

    /**
     * Completion is called exactly once on every path. It runs synchronously except for articles,
     * where it waits for openArticleId's result. NOT_HANDLED paths still report true. The returned
     * action only tells what branch was taken, not whether opening succeeded.
     */
    fun tryToOpenUniversalLink(url: String, completion: (Boolean) -> Unit): UniversalLinkAction {
        // Check first whether this is a purchase flow callback
        when (val purchaseFlowCallback = PurchaseFlowWebViewCallbacks.onCallback(url)) {
            is PurchaseFlowWebViewCallbacks.Callback.SignIn -> {
                signIn(purchaseFlowCallback.params)
                completion(true)
                return UniversalLinkAction.SIGN_IN
            }
            is PurchaseFlowWebViewCallbacks.Callback.Subscribe -> {
                purchaseFlow(purchaseFlowCallback.params)
                completion(true)
                return UniversalLinkAction.PURCHASE_FLOW
            }
            is PurchaseFlowWebViewCallbacks.Callback.Register -> {
                registerNewUser(purchaseFlowCallback.params)
                completion(true)
                return UniversalLinkAction.REGISTER_USER
            }
            else -> {
                // Not handled. Check if this is universal link.
            }
        }

        // The when is exhaustive over the sealed result, so a new result subclass will not compile
        // until it is handled here.
        when (val universalLinkParserResult = universalLinkParser.parse(url)) {
            is UniversalLinkParserResult.Article -> {
                // Without an article provider, article links cannot be opened, so they fall
                // through to NOT_HANDLED.
                if (newsArticleProvider != null) {
                    // A fresh opener is built per link. The activity is cast to SignInCallbacks,
                    // so the hosting activity must implement it or a ClassCastException is thrown
                    // here.
                    val articleOpener = NewsArticleOpener(
                        newsArticleProvider,
                        userProfile,
                        localeContext,
                        activity as SignInCallbacks,
                        activity,
                        remoteArticlesPresenter
                    ) { config ->
                        NewsAccess(
                            appConfig?.allAccessEntitlementProductTags,
                            issueAccessInformationProvider,
                            config?.accessConfig ?: NewsFeedAccessConfig.empty()
                        )
                    }

                    articleOpener.openArticleId(
                        universalLinkParserResult.id,
                        null,
                        PageViewEventListener.PageViewEventNavigationSource.UNIVERSAL_LINK,
                        forceSingleArticle = false,
                        updateFrontTab = true
                    ) { opened ->
                        completion(opened)
                    }
                    // Returned right away, before the asynchronous open finishes and completion
                    // reports whether it opened.
                    return UniversalLinkAction.ARTICLE_PRESENTED
                } else {
                    completion(true)
                    return UniversalLinkAction.NOT_HANDLED
                }
            }
            is UniversalLinkParserResult.SectionFront -> {
                sectionIdFound(universalLinkParserResult.tabId)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }
            is UniversalLinkParserResult.SectionFrontUrl -> {
                sectionUrlFound(universalLinkParserResult)
                completion(true)
                return UniversalLinkAction.SECTION_NAVIGATION
            }

            is UniversalLinkParserResult.Edition -> {
                if (issueBookmarkOpener != null) {
                    // Hands over both the edition id and the page number parsed from the link.
                    issueBookmarkOpener.openIssue(universalLinkParserResult.id, universalLinkParserResult.page)
                    completion(true)
                    return UniversalLinkAction.EDITION_PRESENTED
                } else {
                    completion(true)
                    return UniversalLinkAction.NOT_HANDLED
                }
            }

            is UniversalLinkParserResult.None -> {
                completion(true)
                return UniversalLinkAction.NOT_HANDLED
            }
        }
    }

    fun invalidate() {
        universalLinkParser.invalidate()
    }
}
