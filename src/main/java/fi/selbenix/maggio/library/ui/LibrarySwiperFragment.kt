/*
 * Shows a swipeable library of tabs. onCreate loads the user profile and tab ids, onCreateView
 * inflates a layout chosen by navigation mode, and onViewCreated sets the app bar scroll behavior,
 * an optional top bar and miniplayer, and then builds a LibrarySwiperViewController around the
 * ViewPager. A visibility signal that arrives before that controller exists is kept in
 * pendingOnTabDidBecomeVisible and replayed once it is built. onDestroyView releases view
 * references and the page listener, and onDestroy disposes every subscription.
 */
package fi.selbenix.maggio.library.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout

import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.common.utils.CompatUtils
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.io.model.AppConfig
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabConfig
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.AppLogoPosition
import fi.selbenix.maggio.library.ui.config.NavigationMode
import fi.selbenix.maggio.library.ui.libraryswiper.AppLogoProvider
import fi.selbenix.maggio.library.ui.libraryswiper.LibrarySwiperViewController
import fi.selbenix.maggio.library.ui.libraryswiper.TabNavigationController
import fi.selbenix.maggio.library.ui.tabs.MenuTabNavigator
import fi.selbenix.maggio.library.ui.tabs.SlidingTabLayout
import fi.selbenix.maggio.library.ui.view.AppBarScrollingBehavior
import fi.selbenix.maggio.library.ui.view.LibraryPageScroller
import fi.selbenix.rxjava.disposables.CompositeDisposable

/**
 * Implements TabVisibility so the host can tell this page when its tab is shown; only becoming
 * visible is acted on.
 */
class LibrarySwiperFragment : Fragment(), TabVisibility {
    private val localeContext: LocaleContext
    private val appLogoProvider: AppLogoProvider

    /**
     * Stays null until onCreate, so navigationMode() reports AUTO before then.
     */
    private var userProfile: UserProfile? = null
    /**
     * Null when the arguments lack the tab id list, and then no swiper controller is built.
     */
    private var tabs: List<String>? = null

    /**
     * viewPager and appBar are set only once the controller is being built, and are nulled in
     * onDestroyView so the fragment does not hold views past the view lifecycle.
     */
    private var viewPager: ViewPager? = null
    private var appBar: AppBarLayout? = null
    private var librarySwiperViewController: LibrarySwiperViewController? = null
    /**
     * Cleared when the view is destroyed, so a recreated view can add new subscriptions, and
     * disposed only in onDestroy.
     */
    private val disposeBag = CompositeDisposable()
    private var pendingOnTabDidBecomeVisible = false

    /**
     * Every scroll step re-runs the pager's coordinator behavior so its bottom margin follows the
     * app bar while pages slide.
     */
    private val toolbarAdjustingPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(state: Int) {
            // do nothing
        }

        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            adjustBottomToolbarMarginIfNeeded()
        }

        override fun onPageSelected(position: Int) {
            // do nothing
        }
    }

    init {
        localeContext = LocaleContextHolder.INSTANCE.localeContext
        appLogoProvider = AppLogoProvider()
    }

    /**
     * Does nothing if the pager or app bar is gone, the pager is not laid out in a
     * CoordinatorLayout, or the root view is not one. Otherwise it calls the pager behavior as if
     * the app bar had just moved.
     */
    private fun adjustBottomToolbarMarginIfNeeded() {
        val viewPager = this.viewPager ?: return
        val layoutParams = viewPager.layoutParams as? CoordinatorLayout.LayoutParams ?: return
        val coordinatorLayout = this.view as? CoordinatorLayout ?: return
        val appBar = appBar ?: return

        layoutParams.behavior?.onDependentViewChanged(coordinatorLayout, viewPager, appBar)
    }

    /**
     * Returns null if the fragment manager, context, tab ids, profile or view is missing; the
     * listener and the stored view references are only set once all of these are present.
     */
    private fun createViewPagerViewController(
        appConfig: AppConfig,
        viewPager: ViewPager
    ): LibrarySwiperViewController? {
        val compatFragmentManager = CompatUtils.getCompatFragmentManager(this) ?: return null
        val context = context ?: return null
        val tabs = tabs ?: return null
        val userProfile = userProfile ?: return null
        val view = view ?: return null
        // Without configured special tabs, three SpecialTabConfig(null, 0) entries are used
        // instead.
        val specialTabsConfiguration = this.userProfile?.appConfig?.specialTabsConfiguration
            ?: SpecialTabsConfiguration(SpecialTabConfig(null, 0), SpecialTabConfig(null, 0), SpecialTabConfig(null, 0))

        val allAccessEntitlementProductTags = appConfig.allAccessEntitlementProductTags
        val productAccessGroupDisplay: ProductAccessGroupDisplay? = appConfig.productAccessGroupDisplay

        // Each layout holds only some of these (the tabbed one has no menu drawer).
        val slidingTabLayout: SlidingTabLayout? = view.findViewById(R.id.m_sliding_tabs)
        val menuTabNavigator: MenuTabNavigator? = view.findViewById(R.id.m_tabs_menu_drawer)
        val appLogoImageView: ImageView? = view.findViewById(R.id.m_app_logo)

        // Buttons mode always puts the logo on the left: a configured RIGHT position still gives
        // LEFT there.
        val appLogoPosition = if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            AppLogoPosition.LEFT
        } else {
            userProfile.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
        }

        // Handed to the controller, which calls it once it has the page adapter; it captures this
        // pager and the navigation mode current at call time.
        val tabNavigationControllerFactory: (LibraryPageAdapter) -> TabNavigationController = { libraryPageAdapter ->
            LibraryPageScroller(viewPager, libraryPageAdapter)
            TabNavigationController(context, slidingTabLayout, menuTabNavigator, appLogoImageView, LibraryPageScroller(viewPager, libraryPageAdapter), appLogoPosition, appLogoProvider, this.navigationMode())
        }

        // Added once per built view and removed in onDestroyView, so listeners do not pile up
        // across view recreations.
        viewPager.addOnPageChangeListener(toolbarAdjustingPageChangeListener)

        val appBar = view.findViewById<AppBarLayout>(R.id.appbar)
        this.viewPager = viewPager
        this.appBar = appBar
        return LibrarySwiperViewController(
            viewPager,
            appBar,
            localeContext,
            tabs,
            groupIdOrDefault(arguments?.getString(TAB_GROUP_NAME_KEY)),
            userProfile,
            compatFragmentManager,
            context,
            allAccessEntitlementProductTags,
            productAccessGroupDisplay,
            specialTabsConfiguration,
            tabNavigationControllerFactory
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before onCreateView, so the layout choice there already sees the profile's
        // navigation mode.
        userProfile = UserProfile.newInstance(context)
        tabs = arguments?.getStringArrayList(TAB_IDS_KEY)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val supportsMenuDrawerTabNavigator = resources.getBoolean(R.bool.m_use_compact_tab_navigator)
        return when(this.navigationMode()) {
            NavigationMode.TABBED -> inflater.inflate(R.layout.m_library_swiper, container, false)
            NavigationMode.MENU -> inflater.inflate(R.layout.m_library_swiper_compact, container, false)
            NavigationMode.WITH_BUTTONS -> inflater.inflate(R.layout.m_library_swiper_buttons, container, false)
            // AUTO picks the compact layout only when the resource allows it and a menu logo
            // drawable exists; otherwise it uses the tabbed layout.
            NavigationMode.AUTO -> when {
                supportsMenuDrawerTabNavigator && this.appLogoProvider.appLogoDrawableForMenuTabNavigator != null -> inflater.inflate(R.layout.m_library_swiper_compact, container, false)
                else -> inflater.inflate(R.layout.m_library_swiper, container, false)
            }
        }
    }

    override fun onDestroy() {
        disposeBag.dispose()
        super.onDestroy()
    }

    /**
     * Clears subscriptions and detaches the page listener before nulling the view references, so
     * the listener cannot act on a destroyed view.
     */
    override fun onDestroyView() {
        disposeBag.clear()
        viewPager?.removeOnPageChangeListener(toolbarAdjustingPageChangeListener)
        viewPager = null
        appBar = null

        super.onDestroyView()
    }

    /**
     * Forwards pause to the controller if one was built.
     */
    override fun onPause() {
        super.onPause()
        librarySwiperViewController?.let {
            it.onPause()
        }
    }

    /**
     * Forwards resume to the controller if one was built.
     */
    override fun onResume() {
        super.onResume()
        librarySwiperViewController?.let {
            it.onResume()
        }
    }

    /**
     * A hidden tab is ignored. A visible signal with no controller yet is stored for onViewCreated
     * to replay.
     */
    override fun onTabVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            val librarySwiperViewController = this.librarySwiperViewController
            if (librarySwiperViewController != null) {
                librarySwiperViewController.onSwiperDidAppear()
            } else {
                pendingOnTabDidBecomeVisible = true
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Header hiding on scroll is off unless the config turns it on.
        val enableHideHeaderOnScroll = userProfile?.appConfig?.hideHeaderOnScroll ?: false
        val scrollingBehavior = AppBarScrollingBehavior(requireContext(), null, enableHideHeaderOnScroll)

        val appBar = view.findViewById<AppBarLayout>(R.id.appbar)
        // Requires the app bar's parent to be a CoordinatorLayout; the behavior is set here,
        // before the controller is built.
        val layoutParams = appBar.layoutParams as CoordinatorLayout.LayoutParams
        layoutParams.behavior = scrollingBehavior

        // Only buttons mode gets the custom top bar. Its miniplayer subscription goes into
        // disposeBag, so it ends with the view.
        if (navigationMode() == NavigationMode.WITH_BUTTONS) {
            val topBarConfig = userProfile?.appConfig?.topBarConfig
            val appLogoPosition = userProfile?.appConfig?.appLogoPosition ?: AppLogoPosition.LEFT
            val tabNavigatorViewWrapper = setupTopBarInView(view, topBarConfig, logoPosition = appLogoPosition)
            userProfile?.appConfig?.miniplayerConfig?.let {
                manageMiniplayer(tabNavigatorViewWrapper, it).disposeIn(disposeBag)
            }
        }

        // With no app config, no controller is built, the pause and resume forwards do nothing and
        // a pending visibility stays stored.
        userProfile?.appConfig?.let { appConfig ->
            val viewPager = view.findViewById<ViewPager>(R.id.m_viewpager)
            librarySwiperViewController = createViewPagerViewController(appConfig, viewPager)

            // Replays the stored visibility now that the controller can receive it, then resets
            // the flag.
            if (pendingOnTabDidBecomeVisible) {
                onTabVisibilityChanged(true)
                pendingOnTabDidBecomeVisible = false
            }
        }
    }

    private fun isUsingASJS(): Boolean = userProfile?.appConfig?.newsConfig?.asjs?.isNotEmpty() == true

    /**
     * Falls back to AUTO while the profile or its config is absent.
     */
    internal fun navigationMode() = userProfile?.appConfig?.getNavigationMode() ?: NavigationMode.AUTO

    companion object {
        private const val TAB_IDS_KEY = "TAB_IDS_KEY"
        private const val TAB_GROUP_NAME_KEY = "TAB_GROUP_NAME_KEY"

        /**
         * Puts the tab ids and optional group name into the arguments bundle, which onCreate and
         * createViewPagerViewController read back.
         */
        fun create(
            tabs: ArrayList<String>,
            groupName: String?,
        ): LibrarySwiperFragment {
            val fragment = LibrarySwiperFragment()
            val args = Bundle()
            args.putStringArrayList(TAB_IDS_KEY, tabs)
            args.putString(TAB_GROUP_NAME_KEY, groupName)
            fragment.arguments = args
            return fragment
        }
    }
}
