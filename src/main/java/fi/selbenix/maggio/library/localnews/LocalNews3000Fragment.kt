/*
 * Shows the local news of one tab group, switching between an editor for choosing local feeds and
 * a news list built from the chosen feeds. onCreate loads the user profile and tab group config,
 * starts a local article HTTP server and creates the feed interactor. onCreateView binds the
 * toolbar and content container and builds the editor presenter. After the view is posted,
 * updateViews picks the editor or the list. Feed results reach the list controller on the UI
 * thread through the interactor listener callbacks. List subscriptions live in disposeBag, while
 * editor visibility is a companion flag shared by every instance.
 */
package fi.selbenix.maggio.library.localnews

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UpdateNewsFeedsNotifier
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.localnews.LocalNewsEditorPresenter.Screen
import fi.selbenix.maggio.library.news.News3000ListController
import fi.selbenix.maggio.library.news.NewsAccess
import fi.selbenix.maggio.library.news.NewsArticleHttpServer
import fi.selbenix.maggio.library.news.NewsFeed
import fi.selbenix.maggio.library.news.NewsFeedProviderFactoryHolder
import fi.selbenix.maggio.library.news.newslist.ViewModel
import fi.selbenix.maggio.library.paywall.AssetPackHtmlProvider
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MLocalN3kContainerBinding
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.rxjava.disposables.CompositeDisposable

import java.util.concurrent.Executors

class LocalNews3000Fragment : Fragment(), LocalNewsEditorPresenter.Listener, View.OnClickListener, LocalNewsFeedInteractor.LocalNewsFeedInteractorListener, UpdateNewsFeedsNotifier.UpdateNewsFeedsNotifierListener, ComponentCallbacks2 {
    /**
     * Holds the list controller's refresh and external-URL subscriptions; cleared in both
     * onDestroyView and onDestroy.
     */
    private val disposeBag: CompositeDisposable = CompositeDisposable()
    private var uiConfiguration: UiConfiguration? = null
    private var container: FrameLayout? = null
    private var editButton: Button? = null
    private var title: TextView? = null
    private var localNewsListViewController: News3000ListController? = null
    private var interactor: LocalNewsFeedInteractor? = null
    private var rootView: View? = null
    private var userProfile: UserProfile? = null
    private var localNewsEditorPresenter: LocalNewsEditorPresenter? = null
    private var tabGroupId: String? = null
    private var tabGroupConfig: TabGroupConfig? = null
    private var localNewsFeedIdListManager = Provider.getLocalNewsFeedIdListManager()
    private var tabGroupConfigProvider = Provider.getTabGroupConfigProvider()
    private var newsAccess: NewsAccess? = null
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    private val updateNewsFeedsNotifier = UpdateNewsFeedsNotifier.INSTANCE
    /**
     * Created and started in onCreate and stopped in onDestroy; onCreateView hands it to the
     * editor presenter through checkNotNull, so it must exist before the view is built.
     */
    private var httpServer: NewsArticleHttpServer? = null

    /**
     * Greys out the button while the editor is open.
     */
    private fun disableEditButton() {
        editButton?.isEnabled = false
        editButton?.setTextColor(Color.LTGRAY)
    }

    /**
     * Only recolours the text when an accent colour is configured; otherwise the colour set by
     * disableEditButton stays.
     */
    private fun enableEditButton() {
        editButton?.isEnabled = true
        uiConfiguration?.colorsConfiguration?.colorAccent?.let { colorAccent ->
            editButton?.setTextColor(
                colorAccent.colorForCurrentTheme(
                    editButton?.context
                )
            )
        }
    }

    /**
     * Builds the list controller once per view. It returns without building anything if there is
     * no activity, no stored ids, no tab config whose identifier is among the ids, no feed config,
     * or no root view.
     */
    private fun showNews() {
        enableEditButton()
        if (localNewsListViewController == null) {
            val context = activity ?: return
            val localNewsIds = localNewsFeedIdListManager.get()?.ids ?: return
            val tabConfigurations = userProfile?.tabConfigurations ?: return
            // Only the first matching tab config supplies the feed configuration, e.g. ids [b, c]
            // with tabs a, b, c picks b.
            val matchingTabConfig = tabConfigurations.firstOrNull { localNewsIds.contains(it.identifier) }
            if (matchingTabConfig == null) return
            val newsFeedConfiguration = matchingTabConfig.newsFeedConfig ?: return
            val rootView = rootView ?: return
            val userProfile = userProfile ?: return

            // Kept in a field so onResume can refresh access once the list exists.
            val newsAccess = NewsAccess(emptyArray(), Provider.getIssueAccessInformationProvider().get(), newsFeedConfiguration.accessConfig)
            this.newsAccess = newsAccess
            // A null tabGroupId falls back to "local" for the first identifier and inside the
            // quoted string.
            val listController = News3000ListController(
                context,
                newsAccess,
                userProfile,
                newsFeedConfiguration,
                tabGroupId ?: "local",
                tabGroupId,
                "id = \"${tabGroupId ?: "local"}",
                rootView,
                null,
                null,
                false,
                tabGroupConfig?.name,
                false,
                null,
                null,
                false
            )

            // Pull-to-refresh style requests from the list are routed to the interactor, which
            // answers through onUpdateContent or onFailUpdatingContent.
            listController.requestFeedRefreshObservable.subscribeBy { interactor?.update() }.disposeIn(disposeBag)
            localNewsListViewController = listController

            // The list starts in its refreshing state until the interactor delivers a feed.
            listController.setViewModel(ViewModel.newRefreshingViewModel(null))
            listController.viewDidAppear()
            interactor?.update()

            // External links are opened in the system browser
            listController.externalUrlOpenObservable.subscribeBy { url -> this@LocalNews3000Fragment.context?.let { CommonIntentLauncher.openUrlInExternalBrowser(url.toString(), it) } }.disposeIn(disposeBag)
        }
    }

    // Update views either with list editor or loading indicator and article webview.
    private fun updateViews(refreshNeeded: Boolean = false) {
        // The editor is always disposed first, then reopened if the flag is set or no feed ids are
        // stored; otherwise the list is shown.
        localNewsFeedIdListManager.get { localNewsFeedIdListManager ->
            removeEditor()
            if (isEditorVisible) {
                showEditor()
            } else if (localNewsFeedIdListManager.ids.isEmpty()) {
                showEditor()
            } else {
                showNews()
            }
        }

        // This block sits outside the callback, so the update, refreshing state and scroll do not
        // wait for the id list lookup.
        if (refreshNeeded) {
            interactor?.update()
            localNewsListViewController?.setViewModel(ViewModel.newRefreshingViewModel(null))
            localNewsListViewController?.scrollToTop()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Needed so onTrimMemory and onConfigurationChanged receive callbacks from the context;
        // onDetach unregisters it.
        context.registerComponentCallbacks(this)
    }

    /**
     * The editor passes refreshNeeded through, so a changed feed selection forces an interactor
     * update.
     */
    override fun onCloseButtonClicked(refreshNeeded: Boolean) {
        isEditorVisible = false
        updateViews(refreshNeeded)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localNewsListViewController?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If no profile can be created, uiConfiguration stays null and showNews later returns
        // early.
        UserProfile.newInstance(context)?.let {
            userProfile = it
            uiConfiguration = userProfile?.uiConfiguration
        }
        // tabGroupConfig is only set if the provider has invoked this callback by the time the
        // interactor check below runs; otherwise no interactor is created.
        tabGroupConfigProvider.get { tabGroupConfigProvider -> tabGroupConfig = tabGroupConfigProvider.getGroupConfig(arguments?.getString(TAB_GROUP_NAME_KEY)) }


        // Wrapped in a lambda so the asset pack directory is looked up each time the server asks,
        // not once here.
        val assetsDirProvider = {
            val assetPack = AssetPackHolder.getAssetPack()
            assetPack?.assetsDir
        }
        // Without a factory the server gets a provider that yields null.
        val mraidFileProvider = NewsFeedProviderFactoryHolder.factory?.mraidFileProvider
            ?: { null }

        httpServer = NewsArticleHttpServer(assetsDirProvider, mraidFileProvider, Executors.newSingleThreadScheduledExecutor(), ExecutorPool.getCpuExecutor(), userProfile?.appConfig?.newsConfig)
        httpServer!!.start()
        tabGroupConfig?.let { tabGroupConfig ->
            interactor = LocalNewsFeedInteractor(tabGroupConfig).also { it.addListener(this) }
        }

        // The same argument serves as the config name above and as the tab group id.
        tabGroupId = arguments?.getString(TAB_GROUP_NAME_KEY)
        // feedsUpdated will now trigger interactor updates until onDestroy removes the listener.
        updateNewsFeedsNotifier.addListener(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val binding = MLocalN3kContainerBinding.inflate(inflater, container, false)

        this.container = binding.mLocalNewsContent
        editButton = binding.localNewsToolbar.mLocalNewsEditButton
        title = binding.localNewsToolbar.mLocalNewsTitle
        editButton?.text = localeContext.getString(R.string.ui_local_news_edit_button)
        title?.text = tabGroupConfig?.name ?: ""
        editButton?.setOnClickListener(this)

        // Without a tab group config no presenter exists, so showEditor only greys the button and
        // sets the flag.
        tabGroupConfig?.let { tabGroupConfig ->
            localNewsEditorPresenter = LocalNewsEditorPresenter(tabGroupConfig, checkNotNull(httpServer), checkNotNull(this.container), AssetPackHtmlProvider.INSTANCE)
        } ?: run {
            Log.error("Tab group config not set")
        }
        localNewsEditorPresenter?.listener = this

        // Kept for showNews, which passes it to the list controller.
        rootView = binding.root
        return binding.root
    }

    override fun onDestroy() {
        super.onDestroy()
        updateNewsFeedsNotifier.removeListener(this)
        httpServer?.stop()
        disposeBag.clear()
    }

    /**
     * Nulling the controller lets showNews rebuild it for the next view, and clearing disposeBag
     * drops subscriptions to the old one.
     */
    override fun onDestroyView() {
        localNewsListViewController?.onDestroyView()
        localNewsListViewController?.viewDidDisappear() ?: Log.warn("missed n3k viewDidDisappear event - local")
        localNewsListViewController = null
        disposeBag.clear()
        rootView = null
        container = null
        editButton = null
        title = null
        super.onDestroyView()
    }

    override fun onDetach() {
        // requireContext throws if the fragment has no context; this balances the registration in
        // onAttach.
        requireContext().unregisterComponentCallbacks(this)
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // Has no effect until showNews has created newsAccess.
        newsAccess?.refresh()
    }

    /**
     * Publishes the tab configs whose identifiers are in the stored id list under tabGroupId, e.g.
     * ids [a, c] with tabs a, b, c stores a and c. It then hands the feed to the list on the UI
     * thread.
     */
    override fun onUpdateContent(feed: NewsFeed) {
        tabGroupId?.let { tabGroupId ->
            val localNewsIds = localNewsFeedIdListManager.get()?.ids ?: emptyArray()
            val tabsConfig = userProfile?.tabConfigurations?.filter { localNewsIds.contains(it.identifier) } ?: emptyList()
            CurrentTabListHolder.getTabsConfiguration().put(tabGroupId, tabsConfig.toTypedArray())
        }

        // If the fragment has no activity, the feed is dropped.
        activity?.runOnUiThread { localNewsListViewController?.onFeedUpdated(feed) }
    }

    override fun onFailUpdatingContent(error: Exception) {
        // Ends the list's refreshing state; the error itself is not shown.
        activity?.runOnUiThread { localNewsListViewController?.cancelRefreshing() }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Posting defers the choice between editor and list until the view is attached.
        view.post { updateViews() }
    }

    private fun removeEditor() {
        localNewsEditorPresenter?.dispose()
    }

    /**
     * Opens the empty-list screen when no feed ids are stored, otherwise the regular editor.
     */
    private fun showEditor() {
        localNewsFeedIdListManager.get { localNewsFeedIdListManager ->
            disableEditButton()
            isEditorVisible = true

            val screenToOpen = if (localNewsFeedIdListManager.ids.isEmpty()) Screen.EMPTY_IDS_LIST else Screen.EDITOR
            localNewsEditorPresenter?.openEditorAt(screenToOpen)
        }
    }

    /**
     * The notifier's update signal reloads feeds through the interactor.
     */
    override fun feedsUpdated() {
        interactor?.update()
    }

    /**
     * Only the edit button registers this listener, so any click opens the editor.
     */
    override fun onClick(view: View) {
        showEditor()
    }

    /**
     * Memory trim levels are ignored.
     */
    override fun onTrimMemory(level: Int) {
    }

    companion object {
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"
        /**
         * Shared by all instances of the fragment, so editor visibility carries over when the
         * fragment is recreated within the same process.
         */
        private var isEditorVisible = false

        /**
         * The tab group name stored here is read in onCreate both to look up the config and as
         * tabGroupId.
         */
        fun create(tabGroupName: String): LocalNews3000Fragment {
            val fragment = LocalNews3000Fragment()
            val argument = Bundle()
            argument.putString(TAB_GROUP_NAME_KEY, tabGroupName)
            fragment.arguments = argument

            return fragment
        }
    }
}
