/*
 * Runs a news search screen: a SearchView sends submitted queries to a SearchNewsInteractor, and
 * each feed it emits is pushed into a News3000ListController that renders the results. create()
 * stores the settings in the arguments, onCreate builds the interactor and subscribes to it for
 * the fragment's whole lifetime, and onViewCreated later builds the list controller from the view
 * and the profile loaded in onCreate. Subscriptions tied to the view go into viewDisposeBag, which
 * is cleared in onDestroyView, while the interactor subscription sits in disposeBag until
 * onDestroy. The last query and feed live in the companion object, so they outlive each fragment
 * instance and refill a newly built view.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.promise.ProviderSingleWrapper
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.ui.runIfInternet
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.TabGroupConfigProvider
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.rxjava.disposables.CompositeDisposable

internal class SearchNewsFragment : Fragment(), TabVisibility, ComponentCallbacks2 {
    companion object {
        private const val URL_SEARCH_TEMPLATE = "URL_SEARCH_TEMPLATE"
        private const val SHOW_CLOSE_BUTTON_KEY = "SHOW_CLOSE_BUTTON_KEY"
        private const val BACKGROUND_COLOR_KEY = "BACKGROUND_COLOR_KEY"
        private const val TOOLBAR_TINT_COLOR_KEY = "TOOLBAR_TINT_COLOR_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        /**
         * Shared by every instance in the process and never reset to empty by the listener, so it
         * keeps the last non-empty text typed or submitted.
         */
        private var currentQuery = ""
        /**
         * The latest feed emitted by the interactor, replayed into a new list controller when
         * currentQuery is not empty.
         */
        private var currentFeed: NewsFeed? = null

        /**
         * The two strings are always stored, but optional values are stored only when non-null; a
         * missing key later reads as false for the close button and null for the colors, which
         * fall back to the defaults.
         */
        fun create(
            urlSearchTemplate: String,
            tabGroupName: String,
            backgroundColor: ColorGroup? = null,
            showCloseButton: Boolean? = null,
            toolbarTintColor: ColorGroup? = null,
        ): SearchNewsFragment {
            return SearchNewsFragment().apply {
                arguments = Bundle().apply {
                    putString(URL_SEARCH_TEMPLATE, urlSearchTemplate)
                    putString(TAB_GROUP_NAME_KEY, tabGroupName)
                    showCloseButton?.let { putBoolean(SHOW_CLOSE_BUTTON_KEY, it) }
                    backgroundColor?.let { putParcelable(BACKGROUND_COLOR_KEY, it) }
                    toolbarTintColor?.let { putParcelable(TOOLBAR_TINT_COLOR_KEY, it) }
                }
            }
        }
    }

    private var searchView: SearchView? = null
    private var newsListViewController: News3000ListController? = null
    private var tabGroupConfigProvider: ProviderSingleWrapper<TabGroupConfigProvider> = Provider.getTabGroupConfigProvider()
    private var tabGroupConfig: TabGroupConfig? = null
    private var tabGroupId: String? = null
    private var userProfile: UserProfile? = null
    /**
     * Stays null when no search URL argument was given; every submit and refresh then does
     * nothing.
     */
    internal var interactor: SearchNewsInteractor? = null
    private val disposeBag = CompositeDisposable()
    private val viewDisposeBag = CompositeDisposable()
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext

    /**
     * Builds the list controller only when an activity, a user profile and a news tab with a
     * newsFeedConfig all exist; otherwise the controller stays null and every later controller
     * call is a no-op.
     */
    private fun configureListController(rootView: View) {
        val activity = activity
        val userProfile = userProfile
        if (activity != null && userProfile != null) {
            val newsTab = userProfile
                .getTabConfigurations()
                ?.firstOrNull(TabConfiguration::isNewsTab)
            val newsFeedConfig = newsTab?.newsFeedConfig
            if (newsFeedConfig != null) {
                val userSubscriptions = emptyArray<String>()
                val newsAccess = NewsAccess(
                        userSubscriptions,
                        Provider.getIssueAccessInformationProvider().get(),
                        newsFeedConfig.accessConfig
                )

                // Takes the first non-null value; e.g. with no searchFeedId and tabGroupId
                // "sports" the id is "sports", and with all three null it is "search".
                val feedId = tabGroupConfig?.searchFeedId ?: tabGroupId ?: tabGroupConfig?.name ?: "search"

                newsListViewController = News3000ListController(
                        activity,
                        newsAccess,
                        userProfile,
                        newsFeedConfig,
                        "search",
                        feedId,
                        feedId,
                        rootView,
                        null,
                        tabGroupId = tabGroupConfig?.name,
                        isPromoListController = false,
                        openRemoteArticleHandler = { article ->
                            newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                            Provider.getNewsArticleOpenerFactory().value?.newArticleOpener()?.openRemoteArticle(article) {
                                // Runs when the opener reports back and replaces the loading state
                                // shown just above with an empty loaded state.
                                newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                            }
                        },
                        articlePresenterOverride = null,
                )

                // Pull-to-refresh: with a connection the interactor refreshes the search, and
                // without one the controller's refresh indicator is cancelled.
                newsListViewController?.requestFeedRefreshObservable?.subscribeBy {
                    context.runIfInternet(run = {
                        interactor?.refresh()
                    }) {
                        newsListViewController?.cancelRefreshing()
                    }
                }?.disposeIn(viewDisposeBag)
                // Starts from an empty loaded state, so a restored feed or a later result replaces
                // a blank list.
                newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))

                // Restore the previous search results
                currentFeed?.also { feed ->
                    if (currentQuery.isNotEmpty()) {
                        // Restores only while a query is remembered, so a cleared search does not
                        // show old results.
                        newsListViewController?.onFeedUpdated(feed)
                    }
                }

                newsListViewController?.viewDidAppear()
                // Results begin in the inactive color; the active color is set only when a
                // non-empty feed arrives.
                setInactiveColor()

                newsListViewController?.externalUrlOpenObservable?.subscribeBy { url ->
                    context?.let {
                        CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it)
                    }
                }?.disposeIn(viewDisposeBag)
            }
        }
    }

    /**
     * Returns the same view so the caller can configure and store it in one step.
     */
    private fun configureSearchView(searchView: SearchView): SearchView {
        customizeSearchView(searchView)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Empty text clears the list and scrolls to the top, returning true to mark the change
            // handled; non-empty text only updates currentQuery and returns false.
            override fun onQueryTextChange(newText: String): Boolean {
                if (newText.isEmpty()) {
                    newsListViewController?.onFeedUpdated(NewsFeedParser.emptyFeed())
                    newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(null))
                    setInactiveColor()
                    newsListViewController?.scrollToTop()
                    return true
                }
                currentQuery = newText
                return false
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Shows loading at once; the results arrive through the getContentAvailable
                // subscription set up in onCreate.
                newsListViewController?.setViewModel(ViewModel.newLoadingViewModel())
                interactor?.update(query)
                searchView.clearFocus()
                // Returning true marks the submit as handled by this listener.
                currentQuery = query
                return true
            }
        })
        return searchView
    }

    private fun customizeSearchView(view: SearchView) {
        // The submit button is a second way, besides the keyboard action, to reach
        // onQueryTextSubmit.
        view.isSubmitButtonEnabled = true
        view.queryHint = localeContext.getString(R.string.ui_news_search_hint)
    }

    /**
     * Applied when a search returns at least one item.
     */
    private fun setActiveColor() {
        newsListViewController?.setBackgroundColor(
            ColorGroup.defaultBackground.colorForCurrentTheme(context)
        )
    }

    /**
     * Applied on empty text, at controller setup and on empty results.
     */
    private fun setInactiveColor() {
        context?.let { context ->
            newsListViewController?.setBackgroundColor(ActivityCompat.getColor(context, R.color.m_library_background))
        }
    }

    /**
     * The suppressions cover the deprecated Toast.setGravity call and the constant lint warning.
     */
    @Suppress("DEPRECATION")
    @SuppressLint("WrongConstant")
    private fun showEmptyResultsToast() {
        var msg = LocaleContextHolder.INSTANCE.localeContext.getString(R.string.ui_news_search_empty_result)
        var toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG)
        toast.setGravity(Gravity.CENTER, 0, 0)
        toast.show()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering this fragment makes the context deliver onConfigurationChanged and
        // onTrimMemory to it; onDetach undoes the registration.
        context.registerComponentCallbacks(this)
    }

    /**
     * @see ComponentCallbacks2
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards the new configuration so the list controller can adapt its layout.
        newsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps any earlier profile when newInstance returns null; configureListController needs
        // it.
        UserProfile.newInstance(context)?.let { userProfile = it }
        // tabGroupConfig is set inside this callback and stays null until it runs.
        tabGroupConfigProvider.get { tabGroups ->
            tabGroupConfig = tabGroups.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY))
        }
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
        val searchUrl = arguments?.getString(URL_SEARCH_TEMPLATE)
        // The interactor is built with whatever tabGroupConfig holds after the get call above.
        if (searchUrl != null) {
            val interactor = SearchNewsInteractor(searchUrl, tabGroupConfig?.searchFeedId)
            // Lives in disposeBag, so results that arrive while no view exists still update
            // currentFeed, while the controller calls do nothing.
            interactor.getContentAvailable().subscribeBy { searchResult ->
                val newsFeed = searchResult.feed
                newsListViewController?.setViewModel(ViewModel.newLoadedViewModel(newsFeed))
                newsListViewController?.onFeedUpdated(newsFeed)
                newsListViewController?.scrollToTop()
                // A feed with zero items shows the inactive color and a toast; a null feed or null
                // items gives null here, not 0, so it takes the active-color branch.
                if (newsFeed?.items?.size == 0) {
                    setInactiveColor()
                    showEmptyResultsToast()
                } else {
                    setActiveColor()
                }
                currentFeed = newsFeed
            }.disposeIn(disposeBag)
            this.interactor = interactor
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.m_fragment_search_news, container, false)

        val searchView = view.findViewById<SearchView>(R.id.m_search_news_search_view)
        val closeButton: Button? = view.findViewById(R.id.m_search_close_button)
        val searchToolbar: View = view.findViewById(R.id.m_search_toolbar)
        searchToolbar.setBackgroundColor(ColorGroup.defaultBackground.colorForCurrentTheme(context))

        // Passing false puts the remembered text back without submitting a new search.
        searchView?.setQuery(SearchNewsFragment.currentQuery, false)

        this.searchView = configureSearchView(searchView)

        val arguments = arguments
        // From API 33 the typed getParcelable is used; older versions read it untyped and cast,
        // which gives null for a missing or mismatched value.
        val backgroundColor = if (arguments == null) {
            null
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(BACKGROUND_COLOR_KEY, ColorGroup::class.java)
        } else {
            arguments.getParcelable<Parcelable>(BACKGROUND_COLOR_KEY) as? ColorGroup
        }
        
        view.setBackgroundColor((backgroundColor ?: ColorGroup.defaultBackground).colorForCurrentTheme(context))

        if (arguments != null) {
            // getBoolean returns false for a missing key, so the button is hidden unless create
            // got true; with no arguments the layout's own visibility stays.
            val hasCloseButton = arguments.getBoolean(SHOW_CLOSE_BUTTON_KEY)
            closeButton?.visibility = if (hasCloseButton) View.VISIBLE else View.GONE
        }

        val tintColor = if (arguments == null) {
            null
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arguments.getParcelable(TOOLBAR_TINT_COLOR_KEY, ColorGroup::class.java)
        } else {
            arguments.getParcelable<Parcelable>(TOOLBAR_TINT_COLOR_KEY) as? ColorGroup
        }
        closeButton?.setTextColor((tintColor ?: ColorGroup.defaultForeground).colorForCurrentTheme(context))

        // Pops this screen through the last library fragment presenter.
        closeButton?.setOnClickListener { Provider.getLibraryFragmentPresenter().last { it.popFragment() } }

        closeButton?.text = localeContext.getString(R.string.ui_close_button)

        return view
    }

    override fun onDestroy() {
        searchView?.clearFocus()
        newsListViewController?.viewDidDisappear()
        // Ends the interactor subscription here and not in onDestroyView, because it spans every
        // view the fragment builds.
        disposeBag.clear()
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Each view builds its own list controller, so the one of this view disappears with it.
        newsListViewController?.viewDidDisappear()
        newsListViewController = null
        searchView = null
        // clear disposes the view's subscriptions but keeps the bag usable for the next view.
        viewDisposeBag.clear()
        super.onDestroyView()
    }

    override fun onDetach() {
        // Runs before super.onDetach so the context is still attached; requireContext would throw
        // without it.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onTabVisibilityChanged(visible: Boolean) {
        // Resets the field only when the tab becomes visible with an empty field and no remembered
        // query; collapsing and then expanding the SearchView returns it to a fresh open state.
        if (visible && searchView?.query?.isEmpty() == true && currentQuery.isEmpty()) {
            // Toggle the iconified state to reset the search field
            searchView?.isIconified = true
            searchView?.isIconified = false
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting delays controller setup until after the current message, once the view is
        // attached; userProfile is already set from onCreate.
        view.post { configureListController(view) }
    }

    override fun onTrimMemory(level: Int) {
    }
}
