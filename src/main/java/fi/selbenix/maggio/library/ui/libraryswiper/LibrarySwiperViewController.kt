/*
 * Drives a ViewPager of library tabs for one group. It builds a LibraryPageAdapter, sets up an
 * optional TabNavigationController and page listeners, and reacts to tab configuration updates,
 * front tab changes and requests to show a tab. The last selected page of each group is kept in a
 * companion map shared by every instance, so a new controller for the same group reopens that
 * page; -1 there means that no page has been recorded. Properties and init blocks run in
 * declaration order, so the adapter exists before it is set on the pager and before the navigation
 * controller is set up.
 */
package fi.selbenix.maggio.library.ui.libraryswiper

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import fi.selbenix.common.Log
import fi.selbenix.common.utils.AndroidVersionUtils
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.model.CurrentTabListHolder
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabConfigurationProvider
import fi.selbenix.maggio.library.ui.AutomaticNavigationController
import fi.selbenix.maggio.library.ui.FrontSectionChangeNotifierHolder
import fi.selbenix.maggio.library.ui.FrontTabTracker
import fi.selbenix.maggio.library.ui.FrontTabTrackerHolder
import fi.selbenix.maggio.library.ui.IssueViewDisplayer
import fi.selbenix.maggio.library.ui.LibraryPageAdapter
import fi.selbenix.maggio.library.ui.LibraryViewPagerEventWriter
import fi.selbenix.maggio.library.ui.SwiperScroller
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider
import java.lang.ref.WeakReference
import java.util.UUID

class LibrarySwiperViewController(
        private val viewPager: ViewPager,
        private val appBar: AppBarLayout,
        private val localeContext: LocaleContext,
        private val tabs: List<String>,
        private val groupName: String,
        private val userProfile: UserProfile,
        fragmentManager: FragmentManager,
        private val context: Context,
        supplementaryTabs: Array<String?>?,
        productAccessGroupDisplay: ProductAccessGroupDisplay?,
        private val specialTabsConfiguration: SpecialTabsConfiguration,
        tabNavigationControllerFactory: (LibraryPageAdapter) -> TabNavigationController?,
) : TabConfigurationProvider.UpdateListener, FrontTabTracker.Listener, SwiperScroller {

    /**
     * Starts as all configured tabs and is narrowed on each configuration update; front tab ids
     * are turned into pager positions through this list.
     */
    private var visibleTabs: List<String> = tabs

    private val pageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

        }

        override fun onPageSelected(position: Int) {
            // Saves the page under this group so a later controller for the same group reopens it;
            // expanding the app bar brings the top bar back after a page switch.
            selectedPagePosition[groupName] = position
            appBar.setExpanded(true)

        }

        override fun onPageScrollStateChanged(state: Int) {

        }
    }

    init {
        // Seeds -1 only for a group not seen before, so a page saved by an earlier controller is
        // kept.
        if (!selectedPagePosition.containsKey(groupName)) {
            selectedPagePosition[groupName] = -1
        }
    }

    private val libraryPageAdapter: LibraryPageAdapter = LibraryPageAdapter(
            localeContext,
            fragmentManager,
            context,
            productAccessGroupDisplay,
            object : LibraryPageAdapter.Callbacks {
                // tabNavigationController is read when this fires, not when the adapter is built;
                // if it is still unset, the safe call skips it. On reset, the saved page is
                // dropped and the pager jumps to the first page without animation.
                override fun onPagesChanged(reset: Boolean) {
                    tabNavigationController?.setViewPager(viewPager)
                    if (reset) {
                        selectedPagePosition[groupName] = -1
                        viewPager.setCurrentItem(0, false)
                    }
                }
            },
            supplementaryTabs,
            groupName,
            userProfile.appConfig?.isEditionsSdkEnabled ?: false,
    )

    init {
        // This must follow the adapter property, which is not initialized until its declaration
        // has run.
        viewPager.adapter = libraryPageAdapter
    }

    /**
     * This controller is passed as the update listener only through a WeakReference, so the
     * provider does not keep it reachable.
     */
    private val tabConfigurationProvider: TabConfigurationProvider = TabConfigurationProvider(userProfile, WeakReference(this), tabs)
    /**
     * The factory may return null; every use below is null-safe, so the pager still works without
     * a tab bar.
     */
    private var tabNavigationController: TabNavigationController? = tabNavigationControllerFactory(libraryPageAdapter)
    private val libraryViewPagerEventWriter: LibraryViewPagerEventWriter

    /**
     * With fewer than two tabs, a single transparent, untitled placeholder replaces the adapter's
     * titles so that no visible tab is shown.
     */
    private fun tabTitleProvider(): TabTitleProvider =
            if (hideTabs()) {
                object : TabTitleProvider {
                    override fun getTitleView(position: Int): View {
                        val imageView = ImageView(context)
                        imageView.setImageDrawable(ColorDrawable(Color.TRANSPARENT))
                        return imageView
                    }

                    override fun getCount(): Int {
                        return 1
                    }

                    override fun getTabGroup(position: Int): TabGroup {
                        return TabGroup.TAB_GROUP_CENTER
                    }

                    override fun getTitle(position: Int): String {
                        return ""
                    }

                }
            } else {
                libraryPageAdapter.getTabTitleProvider()
            }

    init {
        tabNavigationController?.setup(
                tabTitleProvider(),
                viewPager,
                pageChangeListener,
                userProfile.uiConfiguration,
                hideTabs()
        )
        // Replaces any tracker already stored for this group name, so front tab changes for the
        // group reach only this controller.
        FrontTabTrackerHolder.frontTabTrackers[groupName] = FrontTabTracker().apply {
            addListener(this@LibrarySwiperViewController)
        }

        // The val is assigned here, before it is added as a listener and before onSwiperDidAppear
        // can use it.
        libraryViewPagerEventWriter = LibraryViewPagerEventWriter(tabConfigurationProvider)

        viewPager.addOnPageChangeListener(libraryViewPagerEventWriter)
        viewPager.addOnPageChangeListener(FrontSectionChangeNotifierHolder.frontSectionChangeNotifier)

        (selectedPagePosition[groupName] ?: 0).let { position ->
            if (position > 0) {
                // Only positive saved pages are restored: -1 (none saved) and 0 (the pager's
                // default) skip the call. For example, a saved 3 opens page 3 without animation.
                viewPager.setCurrentItem(position, false)
            }
        }
    }

    override fun onFrontTabChanged(tabId: String) {
        // An unknown tab id gives -1 and is ignored. With visibleTabs [a, c], tab id c selects
        // page 1.
        visibleTabs.indexOf(tabId).let { position ->
            if (position > -1) {
                viewPager.currentItem = position
            }
        }
    }

    /**
     * Registers this controller as the group's swiper scroller, then forwards onResume only to the
     * fragment on the current page, if the adapter has one there.
     */
    fun onResume() {
        AutomaticNavigationController.swiperScrollers[groupName] = this
        val adapter = viewPager.adapter
        if (adapter is LibraryPageAdapter) {
            val view = adapter.getFragmentAt(viewPager.currentItem)

            view?.onResume()
        }
    }

    fun onSwiperDidAppear() {
        // The tab bar is shown only when there are at least two tabs. The saved page is then
        // reported to the event writer, with -1 mapped to page 0.
        tabNavigationController?.setTabBarVisible(!hideTabs())
        (selectedPagePosition[groupName] ?: 0).let {
            if (it == -1) 0 else it
        }.also {
            libraryViewPagerEventWriter.onPageSelected(it)
        }
    }

    /**
     * Counts the constructor tabs, not visibleTabs, so the result does not change after
     * configuration updates.
     */
    private fun hideTabs(): Boolean {
        return tabs.size < 2
    }

    /**
     * Updates the adapter first, then keeps the original order of tabs and drops tabs with no
     * configuration. With tabs [a, b, c] and configurations for c and a, visibleTabs becomes [a,
     * c]. The configurations are also stored per group in the shared holder.
     */
    override fun onTabConfigurationUpdated(tabConfigurations: Array<TabConfiguration>) {
        libraryPageAdapter.setTabConfigurations(tabConfigurations, specialTabsConfiguration)
        visibleTabs = tabs.filter { tab -> tabConfigurations.map { it.identifier }.contains(tab) }
        RichieErrorReporting.INSTANCE.addBreadcrumb("Found ${tabConfigurations.size} tab configurations for swiper with $groupName as group id")
        CurrentTabListHolder.getTabsConfiguration()[groupName] = tabConfigurations
    }

    override fun showTabFor(tabId: String) {
        // A tab the adapter cannot place is logged and skipped; otherwise the pager scrolls to it
        // with animation.
        val position = libraryPageAdapter.getItemPosition(tabId)
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }

        viewPager.setCurrentItem(position, true)
    }

    /**
     * An IssueViewDisplayer page scrolls to the issue before the callback runs; any other page runs
     * it once selected. On a missing tab it is never called.
     */
    override fun showTabFor(tabId: String, scrollingToId: UUID, callback: () -> Unit) {
        fun showTabForItem(item: Any, scrollingToId: UUID, callback: () -> Unit) {
            // Called only after the is-check below, so the cast holds.
            val issueViewDisplayer = item as IssueViewDisplayer
            issueViewDisplayer.scrollToDisplayIssue(scrollingToId.toString())
            callback()
        }

        val position = libraryPageAdapter.getItemPosition(tabId)
        if (position == PagerAdapter.POSITION_NONE) {
            Log.warn("No position for tab identifier: $tabId")
            return
        }

        viewPager.setCurrentItem(position, true)
        // Gets the page object at the target position so its type can decide how the callback
        // runs.
        val item = libraryPageAdapter.instantiateItem(viewPager, position)
        // The issue id is passed as its string form, and the callback runs only after that posted
        // scroll, 250 ms later.
        if (item is IssueViewDisplayer) {
            // Scroll to the issue after a short delay on the main thread
            AndroidVersionUtils.mainLooperHandler().postDelayed(
                    { showTabForItem(item, scrollingToId, callback) },
                    250
            )
        } else {
            callback()
        }
    }

    fun onPause() {
        // Removes the group's registration so AutomaticNavigationController does not drive this
        // pager while it is paused.
        AutomaticNavigationController.swiperScrollers.remove(groupName)
    }

    companion object {
        /**
         * Shared by all instances for the life of the process, keyed by group name. The value is a
         * page index or -1.
         */
        private var selectedPagePosition = mutableMapOf<String, Int>()
    }
}
