package fi.selbenix.maggio.library.paywall

import android.content.Context

import fi.selbenix.ads.NormalClock
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.editions.internal.entitlements.IssueAccess
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import fi.selbenix.maggio.library.entitlements.EntitlementsProviderImpl
import fi.selbenix.maggio.library.entitlements.JWT
import fi.selbenix.maggio.library.news.NewsAccessConfig
import fi.selbenix.maggio.library.news.NewsArticle
import fi.selbenix.maggio.library.news.NewsArticleFeedArticle
import fi.selbenix.maggio.library.paywall.NewsArticleAccessState.HasAccess
import fi.selbenix.rxjava.Single

import java.lang.ref.WeakReference
import java.util.Date
import java.util.UUID

public class NewsPaywall internal constructor(
    public val meter: NewsPaywallMeter,
    private val accessInformationProvider: IssueAccessInformationProvider,
    m1AccessConfig: NewsAccessConfig?,
    private val fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
    private val jwtProvider: JwtProvider?,
) : IssueAccessInformationProvider.Listener {

    private val articleListeners = mutableMapOf<UUID, MutableSet<WeakReference<NewsPaywallArticleAccessStateListener>>>()
    private val stateListeners = mutableSetOf<WeakReference<NewsPaywallStateListener>>()
    val newsAccessConfig: NewsAccessConfig = m1AccessConfig ?: NewsAccessConfig.Version1(listOf())

    init {
        accessInformationProvider.addAccessInformationUpdatesListener(this)
        meter.periodChangeListener = {
            notifyAllListenersOfChangedArticleStates()
            notifyAllStateListenersDidChangeState()
        }
    }

    /**
     * Returns HasAccess from Entitlements when any one of the given entitlements is held,
     * otherwise null so callers can fall through to other checks. An empty list always gives null,
     * because any on an empty list is false.
     */
    private fun findAccessState(accessEntitlements: List<String>): NewsArticleAccessState? {
        // An EntitlementsProviderImpl is checked against its current entitlements directly; every
        // other provider, including a null one, goes through the access information provider one
        // product at a time.
        return when (jwtProvider) {
            is EntitlementsProviderImpl -> {
                if (jwtProvider.currentEntitlements.any { accessEntitlements.contains(it) })
                    NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements)
                else
                    null
            }

            else -> {
                val hasAccessFromProvider =
                    accessEntitlements.any { accessInformationProvider.accessToProduct(it) == IssueAccess.HAS_ACCESS }

                if (hasAccessFromProvider) {
                    NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Entitlements)
                } else {
                    null
                }
            }
        }
    }

    private fun accessState(article: NewsArticleFeedArticle): NewsArticleAccessState {
        val articleAccessEntitlementsSet = article.accessEntitlements

        // An article with no entitlement list, null or empty, is free, so this check must stay
        // ahead of the metered branch.
        if (articleAccessEntitlementsSet.isNullOrEmpty()) {
            return NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Free)
        } else if (article.metered == true) {
            // Held entitlements win over the meter, so a subscriber never uses up a free article.
            val entitlementsAccess = findAccessState(articleAccessEntitlementsSet)
            if (entitlementsAccess != null) {
                return entitlementsAccess
            }

            // An empty requiredEntitlements list means the meter applies to everyone. Otherwise
            // the user's JWT must carry at least one of them; with no provider or no JWT the list
            // is empty and the result is NoAccess.
            val hasNeededEntitlements = if (meter.meterConfig.requiredEntitlements.isEmpty()) {
                true
            } else {
                val myEntitlements = jwtProvider?.jwt?.let { jwt ->
                    JWT(jwt).entitlements
                } ?: emptyList()

                meter.meterConfig.requiredEntitlements.any { it in myEntitlements }
            }

            if (hasNeededEntitlements) {
                // Meter access is checked before the used-up check, so an article already opened
                // through the meter stays readable after the last free article is used.
                return if (meter.hasAccessTo(article.publisherId)) {
                    NewsArticleAccessState.HasAccess(NewsArticleAccessSource.Meter)
                } else if (meter.areAllFreeArticlesUsed) {
                    if (meter.meterConfig.showFullPaywallWhenAllArticlesUsed) {
                        NewsArticleAccessState.NeedsPremiumAccess
                    } else {
                        NewsArticleAccessState.MeteredPaywallFull
                    }
                } else {
                    NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                }
            } else {
                return NewsArticleAccessState.NoAccess
            }
        } else {
            // Entitlements are checked first; without them, the article's overlay preference picks
            // between the two premium states.
            return findAccessState(articleAccessEntitlementsSet) ?: if (article.prefersOverlayPaywall) {
                NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay
            } else {
                NewsArticleAccessState.NeedsPremiumAccess
            }
        }
    }

    private fun articleBasedAccessState(article: NewsArticle): Single<NewsArticleAccessState> {
        // The meter and listener state are read in accessState, so the mapping is moved onto the
        // UI scheduler before it runs.
        return fullArticleProvider.invoke(article)
            .observeOn(UiScheduler.scheduler)
            .map { accessState(it) }
    }

    private fun accessHtmlContextStateWithAccessState(accessState: NewsArticleAccessState): String {
        return when (accessState) {
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall,
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull,
            -> "metered"
            is NewsArticleAccessState.HasAccess -> "access"
            is NewsArticleAccessState.NeedsPremiumAccess,
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay,
            is NewsArticleAccessState.NoAccess,
            -> "no_access"
            NewsArticleAccessState.Unknown -> "unknown"
        }
    }

    fun accessStateForArticle(article: NewsArticle): Single<NewsArticleAccessState> {
        // Version1 works out the state at once from the feed article; Version2 has to fetch the
        // full article first.
        return when (newsAccessConfig) {
            is NewsAccessConfig.Version1 -> Single.just(v1AccessStateForArticle(article, newsAccessConfig))
            is NewsAccessConfig.Version2 -> articleBasedAccessState(article)
        }
    }

    @Suppress("ReturnCount", "CyclomaticComplexMethod")
    fun v1AccessStateForArticle(
        article: NewsArticle,
        newsAccessConfig: NewsAccessConfig.Version1,
    ): NewsArticleAccessState {
        // Free by feed configuration or by article marking comes before every other check, so free
        // articles never touch the meter.
        if (article.newsFeedAccessConfig?.freeFullArticleAccess == true || article.meteredPaywallAccess == NewsArticle.MeteredPaywallAccess.FREE) {
            return HasAccess(NewsArticleAccessSource.Free)
        }

        if (hasAccessThroughEntitlements(article, newsAccessConfig)) {
            return HasAccess(NewsArticleAccessSource.Entitlements)
        }

        // Full access to everything beats the meter. NO_ACCESS articles skip the meter and need
        // premium.
        return when (accessInformationProvider.accessToEverything()) {
            IssueAccess.HAS_ACCESS -> HasAccess(NewsArticleAccessSource.AccessToEverything)
            else -> {
                if (article.meteredPaywallAccess == NewsArticle.MeteredPaywallAccess.NO_ACCESS) {
                    NewsArticleAccessState.NeedsPremiumAccess
                } else {
                    v1AccessStateWithMeteredPaywall(article)
                }
            }
        }
    }

    private fun hasAccessThroughEntitlements(
        article: NewsArticle,
        accessConfig: NewsAccessConfig.Version1,
    ): Boolean {
        val newsFeedAccessConfig = article.newsFeedAccessConfig
        // The article's own feed entitlements are tried first, then the configuration-wide ones;
        // either is enough.
        val entitlementAccessFromArticle = findAccessState(newsFeedAccessConfig?.accessEntitlements ?: emptyList())
        if (entitlementAccessFromArticle is HasAccess) {
            return true
        }

        val entitlementAccessFromConfig = findAccessState(accessConfig.accessEntitlements)
        if (entitlementAccessFromConfig is HasAccess) {
            return true
        }
        return false
    }

    private fun v1AccessStateWithMeteredPaywall(article: NewsArticle): NewsArticleAccessState {
        if (meter.hasAccessTo(article.publisherId)) {
            return HasAccess(NewsArticleAccessSource.Meter)
        }

        // When the meter is full, this returns MeteredPaywallFull without looking at the article's
        // own metering mode.
        if (meter.areAllFreeArticlesUsed) {
            return NewsArticleAccessState.MeteredPaywallFull
        }

        return when (article.meteredPaywallAccess) {
            NewsArticle.MeteredPaywallAccess.FREE -> return HasAccess(NewsArticleAccessSource.Free)
            NewsArticle.MeteredPaywallAccess.NO_ACCESS -> return NewsArticleAccessState.NoAccess
            NewsArticle.MeteredPaywallAccess.METERED -> {
                // Unlike the Version2 path, required entitlements here are checked through the
                // access information provider, not the JWT.
                if (meter.meterConfig.requiredEntitlements.isEmpty()) {
                    NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                } else {
                    val hasNeededEntitlements = meter.meterConfig.requiredEntitlements.any { entitlement ->
                        accessInformationProvider.accessToProduct(entitlement) == IssueAccess.HAS_ACCESS
                    }
                    if (hasNeededEntitlements) {
                        NewsArticleAccessState.CanBeAccessedViaMeteredPaywall
                    } else {
                        NewsArticleAccessState.MeteredPaywallNeedsEntitlements
                    }
                }
            }
        }
    }

    fun addStateListener(stateListener: NewsPaywallStateListener) {
        stateListeners.add(WeakReference(stateListener))
    }

    fun removeStateListener(stateListener: NewsPaywallStateListener) {
        // Cleared references compare unequal to the listener, so they are not removed here.
        stateListeners.removeAll { it.get() == stateListener }
    }

    fun addArticleListener(
        articleAccessStateListener: NewsPaywallArticleAccessStateListener,
        articleId: UUID,
    ) {
        // This keeps the existing set, so several listeners can watch the same article. Adding the
        // same listener twice adds a second reference.
        val articleListeners = articleListeners[articleId] ?: mutableSetOf()
        articleListeners.add(WeakReference(articleAccessStateListener))
        this.articleListeners[articleId] = articleListeners
    }

    fun debug_resetMeter() {
        meter.debug_resetMeter()
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    private fun notifyAllListenersOfChangedArticleStates() {
        // Fires for every article that ever had a listener registered, including those whose
        // listeners are gone.
        articleListeners.keys.forEach(::notifyDidChangeAccessState)
    }

    private fun notifyAllStateListenersDidChangeState() {
        stateListeners.forEach { it.get()?.newsPaywallDidChangeState(this) }
    }

    private fun notifyDidChangeAccessState(articleId: UUID) {
        articleListeners[articleId]?.forEach { it.get()?.newsPaywallDidChangeAccessState(this, articleId) }
    }

    fun requestMeteredAccessToArticle(article: NewsArticle) {
        // The state is computed again before the meter is used, so only an article that can still
        // be opened through the meter consumes a free article.
        accessStateForArticle(article).subscribeBy {
            requestMeteredAccessWithState(it, article)
        }
    }

    private fun requestMeteredAccessWithState(
        accessState: NewsArticleAccessState,
        article: NewsArticle,
    ) {
        when (accessState) {
            is NewsArticleAccessState.CanBeAccessedViaMeteredPaywall -> {
                // This guard protects the count if the meter filled up between the state check and
                // this call.
                if (meter.areAllFreeArticlesUsed) {
                    Log.debug("Trying to get request access for article when metered paywall is full: $article")
                    return
                }
                meter.useFreeArticle(article.publisherId)

                // Using the last free article changes the state of every metered article, so all
                // article listeners are told. Otherwise only this article changed.
                if (meter.areAllFreeArticlesUsed) {
                    notifyAllListenersOfChangedArticleStates()
                } else {
                    notifyDidChangeAccessState(article.uuid())
                }
                notifyAllStateListenersDidChangeState()
            }

            is NewsArticleAccessState.NoAccess,
            is NewsArticleAccessState.NeedsPremiumAccessWithPaywallOverlay,
            is NewsArticleAccessState.NeedsPremiumAccess,
            is NewsArticleAccessState.MeteredPaywallNeedsEntitlements,
            is NewsArticleAccessState.MeteredPaywallFull,
            is NewsArticleAccessState.HasAccess,
            NewsArticleAccessState.Unknown,
            -> {}
        }
    }

    /**
     * Despite the name, this returns whether the meter already grants access to the article's
     * publisherId.
     */
    fun paymeterConsumedByArticle(article: NewsArticle) = meter.hasAccessTo(article.publisherId)

    val numberOfFreeArticlesForPeriod get() = meter.freeArticlesPerPeriod

    val numberOfUsedFreeArticles get() = meter.numberOfUsedFreeArticles()

    val numberOfRemainingFreeArticles get() = meter.numberOfRemainingFreeArticles()

    val remainingFreeArticlesStateText get() = meter.getRemainingFreeArticlesStateText()

    val getAccessText get() = meter.getAccessText

    fun hasAccessToEverything(): IssueAccess = accessInformationProvider.accessToEverything()

    override fun issueAccessInformationProviderDidUpdateAccessInformation(
        issueAccessInformationProvider: IssueAccessInformationProvider,
    ) {
        notifyAllListenersOfChangedArticleStates()
        notifyAllStateListenersDidChangeState()
    }

    override fun issueAccessInformationUpdateDidFailWithError(
        issueAccessInformationProvider: IssueAccessInformationProvider,
        e: Throwable,
    ) {}

    fun accessHtmlContextStateForArticle(article: NewsArticle?): Single<String> {
        return when (article) {
            // With no article the context state is "unknown", the same string used for the Unknown
            // state.
            null -> Single.just("unknown")
            else -> accessStateForArticle(article).map { accessHtmlContextStateWithAccessState(it) }
        }
    }

    public companion object {

        public fun create(
            context: Context,
            newsPaywallMeterConfig: NewsPaywallMeterConfig,
            accessInformationProvider: IssueAccessInformationProvider,
            m1AccessConfig: NewsAccessConfig?,
            fullArticleProvider: (NewsArticle) -> Single<NewsArticleFeedArticle>,
            jwtProvider: JwtProvider?,
        ): NewsPaywall {
            return NewsPaywall(
                meter = NewsPaywallMeter(
                    meterConfig = newsPaywallMeterConfig,
                    meterDataStore = SharedPreferencesMeterDataStore(context),
                    clock = NormalClock(),
                    // Schedules the callback to run after the delay until the given date
                    timerFactory = { date, callback ->
                        HandlerRunner().apply {
                            // Milliseconds from now until the target date, for example a date 5000
                            // ms ahead gives 5000. A date already past gives a negative delay.
                            val diff = date.time - Date().time
                            schedule(diff, callback)
                        }
                    },
                ),
                accessInformationProvider = accessInformationProvider,
                m1AccessConfig = m1AccessConfig,
                fullArticleProvider = fullArticleProvider,
                jwtProvider = jwtProvider,
            )
        }
    }
}
