/*
 * Shows one news feed tab: a NewsFeedProvider built from the parcelled configuration pushes feeds
 * into onNewsFeedUpdated, and each feed either goes to a News3000ListController or, when it
 * carries an asset, is replaced by a purchase flow view. The front section change notifier drives
 * page selection, which sets whether the tab is active for the user; that state switches banner ad
 * visibility and gates impression beacon posting. Subscriptions are split into a bag for the
 * fragment's lifetime and a bag for the view's lifetime. onCreate must run before the view
 * callbacks because it fills userProfile, newsAccess and the provider, and onCreateView builds the
 * banner ad provider that onViewCreated hands to the controller.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.ads.AdViewProviderRegistryHolder
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdStorage
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.configuration.NewsFeedClientConfiguration
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.news.newslist.ViewModelUpdater
import fi.selbenix.maggio.library.paywall.PurchaseFlowViewPresenter
import fi.selbenix.maggio.library.standalone.databinding.MFragmentN3kListBinding
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifier
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.ScrollableFragment
import fi.selbenix.maggio.library.ui.TabConfigEquality
import fi.selbenix.maggio.library.ui.WebViewMediaUploadHelper
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.BehaviorSubject
import java.lang.ref.WeakReference

class News3000Fragment : Fragment(),
    ViewModelUpdater.Listener,
    TabConfigEquality,
    ScrollableFragment,
    FrontSectionChangeNotifier.FrontSectionChangeNotifierListener,
    NewsFeedProvider.NewsFeedUpdateListener {
    /**
     * Last non-null feed received; the next feed is compared with it to decide whether the
     * purchase flow view has to be rebuilt.
     */
    private var latestNewsFeed: NewsFeed? = null
    private lateinit var userProfile: UserProfile
    private lateinit var newsAccess: NewsAccess
    private var newsFeedProvider: NewsFeedProvider? = null
    private var purchaseFlowViewPresenter: PurchaseFlowViewPresenter? = null
    private var newsListController: News3000ListController? = null
    private var viewModelUpdater: ViewModelUpdater? = null
    private var binding: MFragmentN3kListBinding? = null
    /**
     * Disposed in onDestroy, after which it cannot be reused; viewDisposeBag is only cleared in
     * onDestroyView, so it can take new subscriptions when the view is created again.
     */
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()
    private val newsFeedProviderFactoryHolder = NewsFeedProviderFactoryHolder.INSTANCE
    private val mediaUploadHelper = WebViewMediaUploadHelper(this)
    /**
     * Read from the arguments in onCreate; it also decides whether dismissing the purchase flow
     * pops this fragment.
     */
    internal var isDynamicContent: Boolean = false

    /**
     * Resolved on first use, which is in onCreate (or in matches); it throws if the arguments are
     * missing or hold no NewsFeedClientConfiguration under the key. From Tiramisu on, the typed
     * getParcelable overload is used, and older versions use an untyped read plus a safe cast.
     */
    private val feedConfiguration: NewsFeedClientConfiguration by lazy {
        val args = requireArguments()
        val configuration: NewsFeedClientConfiguration? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            args.getParcelable("news_list_configuration", NewsFeedClientConfiguration::class.java)
        } else {
            args.getParcelable<Parcelable>("news_list_configuration") as? NewsFeedClientConfiguration
        }
        configuration!!
    }

    /**
     * A BehaviorSubject replays the latest active state to new subscribers, so the impression
     * pipeline built for a recreated view starts from the current state. It emits on every
     * onPageSelected call.
     */
    private val isActivePublisher: BehaviorSubject<Boolean> = BehaviorSubject.create()
    /**
     * True when the feed sends an authorization header; such sections refetch on every JWT
     * emission and whenever they become visible.
     */
    private var isAuthSection = false
    private var isActiveForTheUser = false
    private var bannerAdViewProvider: FrontSectionBannerAdViewProvider? = null
    /**
     * Holds 0 until onCreate reads it; it becomes -1 if the argument is absent.
     */
    private var position: Int = 0
    private var section: String? = null
    private var groupId: String? = null

    companion object {
        const val SECTION = "section"
        const val IS_DYNAMIC_CONTENT = "is_dynamic_content"

        /**
         * The keys written here must match the ones read in onCreate and onActivityCreated; only
         * SECTION and IS_DYNAMIC_CONTENT are shared constants, and the rest are repeated literals.
         */
        @JvmStatic
        fun newInstance(
            position: Int,
            newsFeedClientConfiguration: NewsFeedClientConfiguration,
            globalAdSlotIdentifier: String?,
            allAccessEntitlementTags: Array<String?>?,
            groupId: String,
            section: String,
            isDynamicContent: Boolean = false,
        ): News3000Fragment {
            val fragment = News3000Fragment()
            fragment.arguments = bundleOf(
                Pair("position", position),
                Pair("news_list_configuration", newsFeedClientConfiguration),
                Pair("global_ad_slot_identifier", globalAdSlotIdentifier),
                Pair("all_access_entitlement_product_tags", allAccessEntitlementTags),
                Pair("group_id", groupId),
                Pair(SECTION, section),
                Pair(IS_DYNAMIC_CONTENT, isDynamicContent),
            )
            return fragment
        }
    }

    override fun matches(tabConfiguration: TabConfiguration): Boolean {
        val url = tabConfiguration.newsFeedConfig?.url
        // Tabs without a news feed URL never match, even if this feed's URL were null too.
        return url != null && url == feedConfiguration.url
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        //registering activity callback so we can get configuration changed events
        //through onConfigurationChanged method
        context.registerComponentCallbacks(this)
    }

    override fun onDetach() {
        // The context is still attached at this point because super.onDetach has not run yet.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val provider = this.newsFeedProvider ?: return

        // Skipped when no provider could be created, so no view model updates arrive in that case.
        this.viewModelUpdater = ViewModelUpdater(provider, this, userVisibleHint)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        newsListController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        isAuthSection = feedConfiguration.sendAuthorizationHeader
        // The factory may be absent, which leaves the provider null; the fragment then gets no
        // feed updates and no view model updater.
        newsFeedProvider = newsFeedProviderFactoryHolder.factory?.getNewsFeedProvider(feedConfiguration)
        position = args.getInt("position", -1)
        groupId = args.getString("group_id", null)
        section = args.getString(SECTION, "")
        isDynamicContent = args.getBoolean(IS_DYNAMIC_CONTENT, false)
        // A missing user profile is treated as fatal.
        val possibleUserProfile = UserProfile.newInstance(requireContext())
        if (possibleUserProfile != null) {
            userProfile = possibleUserProfile
        } else {
            throw IllegalStateException("could not get userprofile")
        }
        if (isAuthSection) {
            // Each JWT emission triggers a feed refetch; the subscription lives in disposeBag
            // until onDestroy.
            Provider.jwtProvider.get {
                it?.jwtObservable?.subscribeBy(
                    onNext = { startFeedUpdate() }
                )?.disposeIn(disposeBag)
            }
        }
        // Paired with removeListener in onDestroy.
        newsFeedProvider?.addListener(this)

        newsAccess = NewsAccess(
            args.getStringArray("all_access_entitlement_product_tags"),
            Provider.issueAccessInformationProvider.get(),
            feedConfiguration.accessConfig,
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The list key combines group and position, e.g. groupId "home" and position 2 give
        // "home-2", and a null groupId gives "group-2".
        val news3000ListController = News3000ListController(
            requireActivity(),
            newsAccess,
            userProfile,
            feedConfiguration,
            section ?: "",
            groupId,
            "${groupId ?: "group"}-$position",
            view,
            newsFeedProvider?.feedUrl,
            newsFeedProvider,
            isDynamicContent,
            isAuthSection = isAuthSection,
            bannerAdViewProvider = bannerAdViewProvider,
        )
        // Pull-to-refresh requests fetch the feed only when online; otherwise the refresh spinner
        // is cancelled right away.
        news3000ListController.requestFeedRefreshObservable
            .subscribeBy(
                onNext = {
                    context.runIfInternet(
                        run = { startFeedUpdate() },
                        runElse = { newsListController?.cancelRefreshing() },
                    )
                }
            )
            .disposeIn(viewDisposeBag)

        newsListController = news3000ListController

        // Posting defers the appear event until the view is attached and laid out; if the
        // controller field is null by then, only a warning is logged.
        view.post {
            newsListController?.viewDidAppear()
                ?: Log.warn("missed n3k viewDidAppear event")
        }

        setUpImpressionBeacons(news3000ListController)

        // External URLs are opened in the browser only while the fragment still has a context.
        news3000ListController.externalUrlOpenObservable.subscribeBy(
            onNext = {
                context?.let { ctx -> CommonIntentLauncher.openUrlInExternalBrowser(it.toString(), ctx) }
            }
        ).disposeIn(viewDisposeBag)
    }

    /**
     * Posts impression beacons once per article each time it enters the visible set while the
     * section is active. For example, visible [A,B] yields new [A,B], and a following [B,C] yields
     * only [C]. Values emitted while inactive are dropped before scan, so the scan keeps the last
     * active set; returning to active with the same articles posts nothing. Without a factory or
     * beacon poster, nothing is set up.
     */
    private fun setUpImpressionBeacons(newsListController: News3000ListController) {
        data class CombinedValues(val isActive: Boolean, val articles: Collection<NewsArticle>)
        data class VisibleArticles(val visible: Collection<NewsArticle>, val new: Collection<NewsArticle>)

        val initialVisibleArticles = VisibleArticles(visible = emptyList(), new = emptyList())
        val impressionPoster = newsFeedProviderFactoryHolder.factory?.impressionBeaconPoster ?: return

        Observable
            .combineLatest(
                isActivePublisher,
                newsListController.visibleNewsArticlesObservable
            ) { isActive, articles ->
                CombinedValues(isActive, articles)
            }
            // Only pass values on while this section is active
            .filter { it.isActive }
            // Continue stream only with articles and ignore isActive
            .map { it.articles }
            // Diff newly visible articles with previous visible articles
            .scan(initialVisibleArticles) { previousArticles, currentArticles ->
                val articlesVisiblePreviously = previousArticles.visible.map { it.id }.toSet()
                VisibleArticles(
                    visible = currentArticles,
                    new = currentArticles.filter { !articlesVisiblePreviously.contains(it.id) }
                )
            }
            // Unwrap diffed articles
            .map { it.new }
            .subscribeBy(
                onNext = { newlyVisibleArticles ->
                    newlyVisibleArticles.forEach {
                        // Articles without beacons are skipped without stopping the loop.
                        impressionPoster.postToBeacons(it.impressionBeacons ?: return@forEach)
                    }
                },
            )
            .disposeIn(viewDisposeBag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = MFragmentN3kListBinding.inflate(inflater, container, false).also {
            binding = it
        }

        val context: Context = requireContext()
        // The container is held weakly so the ad resolver, which outlives this call, does not keep
        // the view tree alive.
        val containerRef: WeakReference<View?> = WeakReference(container)
        bannerAdViewProvider = FrontSectionBannerAdViewProvider(
            context = context,
            adViewProvider = adViewFrameResolver@{ adProvider, adData ->
                val cont = containerRef.get() ?: return@adViewFrameResolver null
                // The slot size is measured when an ad is requested, not when the view is created;
                // a zero width returns null, so no ad view is created.
                val slotWidthDips = Helpers.convertPixelsToDp(context, cont.width).toInt()
                val slotHeightDips = Helpers.convertPixelsToDp(context, cont.height).toInt()
                if (slotWidthDips != 0) {
                    AdViewProviderRegistryHolder.adViewProviderRegistry
                        .createAdView(
                            adProvider,
                            adData,
                            slotWidthDips,
                            slotHeightDips
                        )
                } else {
                    null
                }
            },
            bannerAdViews = FrontSectionBannerAdStorage(),
        )
        // If the page was already active before the view was recreated, the new ad provider's
        // visibility is restored to match.
        if (isActiveForTheUser) {
            bannerAdViewProvider?.adsAreVisible = true
        }
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.addListener(this)
        // Marks the tab active at once when it is already the current page, rather than waiting
        // for the next change notification.
        if (FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.currentPage == position) {
            onPageSelected(position)
        }
        return binding.root
    }

    override fun onResume() {
        super.onResume()
        // Access information is refreshed before the feed is fetched on every resume.
        newsAccess.refresh()
        startFeedUpdate()
    }

    override fun onDestroyView() {
        newsListController?.onDestroyView()
        newsListController?.viewDidDisappear() ?: Log.warn("missed n3k viewDidDisappear event")
        // Clearing view subscriptions, followed by nulling binding, makes later feed updates skip
        // the view work in updateViews.
        viewDisposeBag.clear()
        binding = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Listeners are removed here so the shared notifier and provider stop calling into this
        // fragment.
        viewModelUpdater?.onDestroy()
        FrontSectionChangeNotifierHolder.frontSectionChangeNotifier.removeListener(this)
        newsFeedProvider?.removeListener(this)
        bannerAdViewProvider?.invalidate()
        disposeBag.dispose()

        viewModelUpdater = null
        newsListController = null
        bannerAdViewProvider = null

        super.onDestroy()
    }

    override fun onViewModelUpdate(viewModel: ViewModel) {
        newsListController?.setViewModel(viewModel)
    }

    override fun onNewsFeedUpdated(url: String, newsFeed: NewsFeed?) {
        // Null feeds are ignored and do not replace latestNewsFeed, so the next comparison is
        // against the last real feed.
        if (newsFeed == null) {
            return
        }

        updateViews(newsFeed, latestNewsFeed)
        latestNewsFeed = newsFeed
    }

    /**
     * Switches between two modes. With an asset, the purchase flow presenter is rebuilt unless the
     * asset is unchanged, its container is visible and a presenter exists; in that case only its
     * context is updated. Without an asset, the presenter is torn down and the list is shown and
     * fed. Pull-to-refresh is disabled only while the purchase view is shown.
     */
    private fun updateViews(newsFeed: NewsFeed, previousNewsFeed: NewsFeed?) {
        val binding = this.binding ?: return
        val parent = binding.mAlternateViewContainer
        val newsList = binding.mN3kContentView
        val newsListScrollView = binding.mN3kContentScrollView

        val asset = newsFeed.asset

        if (asset != null) {
            val isSameAsset = asset == previousNewsFeed?.asset
            val isNativeViewVisible = parent.visibility == View.VISIBLE
            if (!isSameAsset || !isNativeViewVisible || purchaseFlowViewPresenter == null) {
                // The previous presenter is disposed before a new one is created in the same
                // container.
                purchaseFlowViewPresenter?.dispose(true)
                parent.visibility = View.VISIBLE
                newsList.visibility = View.GONE
                newsListScrollView.visibility = View.GONE

                Provider.purchaseFlowViewPresenterFactory.last { factory ->
                    purchaseFlowViewPresenter = factory.presenterFromAsset(
                        newsFeed.asset,
                        parent,
                        PurchaseFlowViewPresenter.Configuration(
                            handleActionsAsUniversalLinks = true,
                            isNestedScrollView = true
                        ),
                        mediaUploadHelper = mediaUploadHelper,
                        onDismiss = {
                            Provider.libraryFragmentPresenter.last { presenter ->
                                if (isDynamicContent) {
                                    // Dismissing pops the fragment only for dynamic content; any
                                    // failure to pop is logged and swallowed.
                                    try {
                                        presenter.popFragment()
                                    } catch (t: Throwable) {
                                        Log.warn(t)
                                    }
                                }
                            }
                        },
                    ).also {
                        it.presentView()
                    }
                }
                binding.mNewsListRefreshContainer.isEnabled = false
            } else {
                purchaseFlowViewPresenter?.updateContext()
            }
        } else {
            // The container is emptied as well as hidden, so a later asset starts from an empty
            // view.
            purchaseFlowViewPresenter?.dispose(true)
            purchaseFlowViewPresenter = null
            parent.removeAllViews()
            parent.visibility = View.GONE
            newsList.visibility = View.VISIBLE
            newsListScrollView.visibility = View.VISIBLE
            newsListController?.onFeedUpdated(newsFeed)
            binding.mNewsListRefreshContainer.isEnabled = true
        }
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Auth sections refetch each time they are shown, so the feed reflects the current
        // authorization.
        if (isVisibleToUser && isAuthSection) {
            startFeedUpdate()
        }
    }

    private fun startFeedUpdate() {
        newsFeedProvider?.update()
    }

    override fun onPageSelected(selectedPage: Int) {
        // Only changes of state switch ads. For example, at position 3, selecting page 3 while
        // inactive activates the tab, and selecting 4 deactivates it. The current state is
        // published every time, even without a change.
        if (isActiveForTheUser && position != selectedPage) {
            isActiveForTheUser = false
            bannerAdViewProvider?.adsAreVisible = false
        } else if (!isActiveForTheUser && position == selectedPage) {
            isActiveForTheUser = true
            bannerAdViewProvider?.adsAreVisible = true
        }
        isActivePublisher.onNext(isActiveForTheUser)
    }

    override fun getPosition(): Int = position

    override fun resetScroll() {
        // Resetting scroll goes through the list controller and does nothing before the view is
        // created.
        newsListController?.scrollToTop()
    }
}
