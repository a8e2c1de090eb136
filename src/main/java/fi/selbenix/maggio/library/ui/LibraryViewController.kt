/*
 * Builds the library screen's tab bar from tab group settings, or from a single swiper tab holding
 * every tab identifier when there are no groups, and hands those tabs to TabBarController. The
 * companion's tabIndex stores the last selected tab so that a new controller restores it.
 * showProduct and showTab find the group that holds a tab identifier and select its bottom bar
 * item. They then look up that group's scroller in AutomaticNavigationController by group id.
 * onDestroyView must be forwarded from the hosting view's teardown.
 */
package fi.selbenix.maggio.library.ui

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import fi.selbenix.common.ui.tabbar.ITab
import fi.selbenix.common.ui.tabbar.TabBarController
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.assetpacks.AssetPack
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.books.BooksContainerFragment
import fi.selbenix.maggio.library.localnews.LocalNews3000Fragment
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.model.TabGroupConfig
import fi.selbenix.maggio.library.model.groupIdOrDefault
import fi.selbenix.maggio.library.news.SearchNewsFragment
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.config.BottomTabBarConfiguration
import java.util.UUID

internal class LibraryViewController(
    activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomTabBar: BottomNavigationView,
    private val bottomTabBarConfiguration: BottomTabBarConfiguration,
    private val tabConfigs: List<TabConfiguration>,
    private val tabGroups: List<TabGroupConfig>?,
    private val containsIssues: Boolean
) : TabBarController.TabSelectionListener {

    companion object {
        // Kept across instances so the selected tab survives view re-creation
        private var tabIndex: Int = 0
    }

    /**
     * Gives the group tab icons; a missing pack or drawable gives a transparent icon.
     */
    private val assetPack: AssetPack? = AssetPackHolder.getAssetPack()
    private val tabBarController: TabBarController

    /**
     * A stored index past the end of a shorter new tab list, e.g. index 3 with only 2 groups,
     * falls back to the first tab.
     */
    init {
        val tabs = tabsFromGroups().ifEmpty { singleTabFromTabConfigs() }
        if (tabIndex !in tabs.indices) tabIndex = 0
        // The stored tabIndex picks the starting tab, and this instance listens for selections so
        // tabIndex keeps up with the user.
        tabBarController = TabBarController(
            activity,
            fragmentManager,
            bottomTabBar,
            null,
            R.id.m_library_content_view,
            tabs,
            tabs[tabIndex],
            this,
            true
        )
        // Without groups there is one tab, so the bar is hidden. An empty but non-null group list
        // still configures the bar.
        if (tabGroups == null) {
            bottomTabBar.visibility = View.GONE
        } else {
            bottomTabBarConfiguration.configureBottomTabBar(bottomTabBar)
        }
    }

    /**
     * Collects every tab identifier into one swiper under the default group id, the same id that
     * showProduct and showTab look up when no group matches. For example, configs a and b with
     * containsIssues set and no bookmarks value give a, b, _downloads_, _settings_.
     */
    private fun singleTabFromTabConfigs(): List<ITab> {
        val allTags = ArrayList(tabConfigs.map { it.identifier })
        // Special identifiers for the bookmarks, downloads and settings tabs
        if (Provider.bookmarksProvider.value?.value != null && containsIssues) {
            allTags.add("_bookmarks_")
        }
        if (containsIssues) {
            allTags.add("_downloads_")
        }
        // The settings tab is always added, and always last.
        allTags.add("_settings_")
        return listOf(object : ITab {
            override val localInfo: ITab.LocalInfo = ITab.LocalInfo("", ColorDrawable(Color.TRANSPARENT))

            override val id: Int
                get() = 0

            override val identifierInfo: ITab.IdentifierInfo?
                get() = null

            override fun fragment(): Fragment = LibrarySwiperFragment.Companion.create(
                allTags,
                groupIdOrDefault(null)
            )
        })
    }

    /**
     * Each tab's id is its position in tabGroups, so onTabSelected stores an index that init can
     * use again. Fragments are built on each fragment() call according to the group type.
     */
    private fun tabsFromGroups(): List<ITab> {
        tabGroups ?: return singleTabFromTabConfigs()

        val resultTabs = mutableListOf<ITab>()
        tabGroups.forEachIndexed { index, config ->
            resultTabs.add(element = object : ITab {
                override val localInfo: ITab.LocalInfo = ITab.LocalInfo(
                    config.name,
                    assetPack?.getDrawable(config.icon) ?: ColorDrawable(Color.TRANSPARENT)
                )

                override val id: Int
                    get() = index

                override val identifierInfo: ITab.IdentifierInfo?
                    get() = null

                override fun fragment(): Fragment = when (config.getType()) {
                    TabGroupConfig.Type.GROUP -> LibrarySwiperFragment.Companion.create(
                        config.tabs ?: arrayListOf(),
                        config.name
                    )
                    TabGroupConfig.Type.EDITABLE_FEED -> LocalNews3000Fragment.Companion.create(config.name)
                    // SEARCH groups must carry searchBaseUrl; the !! throws if it is null.
                    TabGroupConfig.Type.SEARCH -> SearchNewsFragment.Companion.create(
                        config.searchBaseUrl!!,
                        config.name
                    )
                    TabGroupConfig.Type.BOOKS -> BooksContainerFragment.Companion.create(
                        config.booksTabs ?: emptyList()
                    )
                }
            })
        }

        return resultTabs
    }

    override fun onTabSelected(activity: Activity, tab: ITab) {
        tabIndex = tab.id
    }

    /**
     * Finds the tab whose product tags include productId, switches to the group holding it and
     * asks that group's scroller to show it. The callback runs directly when no tab or no scroller
     * matches.
     */
    fun showProduct(productId: String, scrollToId: UUID, callback: () -> Unit) {
        // The first config wins, matched on productTag, then productTags, then
        // secondaryProductTags.
        val tabConfig = tabConfigs.firstOrNull { config ->
            config.productTag == productId ||
                config.productTags?.contains(productId) == true ||
                config.secondaryProductTags?.contains(productId) == true
        }
        tabConfig?.identifier?.let { identifier ->
            val swiper = tabGroups?.firstOrNull { group ->
                group.tabs?.contains(identifier) == true
            }
            if (swiper != null) {
                // Uses the group's position, the same number the group tabs carry as id. With
                // groups A holding x and B holding y, identifier y selects 1.
                bottomTabBar.selectedItemId = tabGroups?.indexOf(swiper) ?: 0
            }
            val libraryId = groupIdOrDefault(swiper?.name)
            // Ungrouped or unmatched tabs use the default group id. A group that is not resumed yet
            // (just selected above) has no scroller registered: then the callback runs at once.
            val swiperScroller = AutomaticNavigationController.swiperScrollers[libraryId]
            swiperScroller?.showTabFor(identifier, scrollToId, callback) ?: callback()

            // The lambda yields Unit here, not null, so the outer elvis runs callback only when no
            // config or identifier matched, never twice.
            return@let
        } ?: callback()
    }

    /**
     * Same group lookup as showProduct, without a callback; nothing scrolls when no scroller is
     * registered for the group.
     */
    fun showTab(tabId: String) {
        val swiper = tabGroups?.firstOrNull { group ->
            group.tabs?.contains(tabId) == true
        }
        if (swiper != null) {
            bottomTabBar.selectedItemId = tabGroups?.indexOf(swiper) ?: 0
        }
        val libraryId = groupIdOrDefault(swiper?.name)
        val swiperScroller = AutomaticNavigationController.swiperScrollers[libraryId]
        swiperScroller?.showTabFor(tabId)
    }

    fun onDestroyView() {
        tabBarController.onDestroyView()
    }
}
