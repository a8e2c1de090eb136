/*
 * Supplies a fragment pager with pages built from an array of tab configurations, where three
 * reserved identifiers mark bookmarks, downloads and settings pages whose titles and pinning come
 * from a separate special-tabs configuration. setTabConfigurations swaps in new arrays, calls
 * notifyDataSetChanged so the base FragmentStatePagerAdapter re-reads getCount, getItem and
 * getItemPosition, and then reports to the Callbacks listener. getItem chooses a fragment type
 * from the fields of the tab at that position, picking an editions variant or an older variant
 * through isEditionsEnabled, and keeps each created fragment in a position-keyed registry until
 * destroyItem drops it. A TabTitleProvider object exposes the same count, titles, tab views and
 * left/center/right grouping to a tab bar.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import fi.selbenix.common.Log
import fi.selbenix.common.analytics.UrlAnalyticsDecoratorHolder
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.assetpacks.AssetPackHolder
import fi.selbenix.maggio.library.model.ProductAccessGroupDisplay
import fi.selbenix.maggio.library.model.SpecialTabsConfiguration
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.model.TabConfiguration
import fi.selbenix.maggio.library.news.News3000Fragment
import fi.selbenix.maggio.library.news.analytics.PageViewEventListener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.editions.bookmarks.EditionBookmarksFragment
import fi.selbenix.maggio.library.ui.editions.downloads.DownloadedEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragment
import fi.selbenix.maggio.library.ui.editions.latesteditions.LatestEditionsFragmentConfig
import fi.selbenix.maggio.library.ui.editions.product.EditionsProductFragment
import fi.selbenix.maggio.library.ui.editions.springboard.EditionsSpringboardFragment
import fi.selbenix.maggio.library.ui.tabs.TabGroup
import fi.selbenix.maggio.library.ui.tabs.TabTitleProvider

/**
 * Every position-based lookup reads tabConfigurations, so all methods below see whatever array
 * setTabConfigurations stored last, and clear sets it back to null.
 */
class LibraryPageAdapter(
    localeContext: LocaleContext,
    fm: FragmentManager,
    private val context: Context,
    private val productAccessGroupDisplay: ProductAccessGroupDisplay?,
    private val listener: Callbacks,
    private val allAccessEntitlementProductTags: Array<String?>?,
    private val groupId: String,
    private var isEditionsEnabled: Boolean,
) : FragmentStatePagerAdapter(fm) {
    private val localeContext = localeContext
    private var tabConfigurations: Array<TabConfiguration>? = null
    private var specialTabConfigurations: SpecialTabsConfiguration? = null
    /**
     * Holds only fragments the pager currently keeps alive: getItem adds them by position,
     * destroyItem removes them and getFragmentAt reads them.
     */
    private val registeredFragments = SparseArray<Fragment>()
    /**
     * Stays true until the first setTabConfigurations call ends, so that first call always reports
     * false to onPagesChanged.
     */
    private var firstTabsSet = true

    // Offset that grows by the previous tab count every time the tabs change.
    private var itemIdentifierStart = 0

    /**
     * Tab bar view of this adapter; every answer is computed on demand from the current
     * configuration arrays.
     */
    private val tabTitleProvider = object : TabTitleProvider {
        override fun getTabGroup(pos: Int): TabGroup {
            if (positionIsBookmarks(pos)) {
                // A missing special-tab entry or pinning falls back to 2, which pinningToTabGroup
                // maps to the right group.
                val pinning = specialTabConfigurations?.bookmarks?.pinning ?: 2
                return pinningToTabGroup(pinning)
            } else if (positionIsDownloads(pos)) {
                val pinning = specialTabConfigurations?.downloads?.pinning ?: 2
                return pinningToTabGroup(pinning)
            } else if (positionIsSettings(pos)) {
                val pinning = specialTabConfigurations?.settings?.pinning ?: 2
                return pinningToTabGroup(pinning)
            } else if (tabConfigurations != null && pos < tabConfigurations!!.size) {
                return pinningToTabGroup(tabConfigurations!![pos].getPinning())
            }
            return TabGroup.TAB_GROUP_CENTER
        }

        override fun getCount(): Int {
            return this@LibraryPageAdapter.count
        }

        override fun getTitle(pos: Int): String {
            return getPageTitle(pos).toString()
        }

        override fun getTitleView(pos: Int): View {
            return getViewForIndex(pos)
        }
    }

    /**
     * Positions that match no fragment rule still get an empty Fragment so the pager has a page,
     * but that placeholder is not registered and getFragmentAt returns null for it.
     */
    override fun getItem(i: Int): Fragment {
        val fragment: Fragment? = createFragment(i)
        if (fragment != null) {
            registeredFragments.put(i, fragment)
        }
        return fragment ?: Fragment()
    }

    /**
     * Checks run in a fixed order and the first match wins: special identifiers, then
     * mainProductTags, news, contentUrl, productTags, springboardConfig. For example, a tab with
     * both mainProductTags and productTags becomes a latest-issues page.
     */
    private fun createFragment(i: Int): Fragment? {
        if (positionIsBookmarks(i)) {
            return makeBookmarks()
        } else if (positionIsDownloads(i)) {
            return makeDownloads(i)
        } else if (positionIsSettings(i)) {
            return SettingsPageFragment.newInstance()
        }
        if (tabConfigurations != null) {
            // Expects i to be within 0 until count; the array is indexed without a range check.
            val tabConfiguration = tabConfigurations!![i]
            if (tabConfiguration.mainProductTags != null) {
                return makeLatestIssuesFragment(i, tabConfiguration)
            } else if (tabConfiguration.isNewsTab) {
                return News3000Fragment.newInstance(
                    i,
                    tabConfiguration.newsFeedConfig,
                    firstAdSlotIdentifier,
                    allAccessEntitlementProductTags,
                    groupId,
                    tabConfiguration.name
                )
            } else if (tabConfiguration.contentUrl != null) {
                // Without a registered decorator, or when it returns null, the undecorated content
                // URL is used.
                val contentUrl: String = UrlAnalyticsDecoratorHolder.decorator()
                    ?.decorateUrl(tabConfiguration.contentUrl!!) ?: tabConfiguration.contentUrl!!
                return WebFragment.createWebFragment(
                    contentUrl,
                    i,
                    PageViewEventListener.PageViewEventNavigationSource.SECTION_FRONT,
                    false,
                    tabConfiguration.urlContentTokenFragmentKey
                )
            } else if (tabConfiguration.productTags != null) {
                return makeProductFragment(i, tabConfiguration, tabConfiguration.productTags!!)
            } else if (tabConfiguration.springboardConfig != null) {
                return makeSpringboardFragment(
                    i,
                    tabConfiguration,
                    tabConfigurations!!,
                    tabConfiguration.springboardConfig!!
                )
            }
        }
        return null
    }

    /**
     * Scans tabs in order and returns the first ad slot found in any news feed config, so every
     * news page receives the same value; null when no tab has one.
     */
    private val firstAdSlotIdentifier: String?
        get() {
            if (tabConfigurations == null) {
                return null
            }
            for (tab in tabConfigurations!!) {
                if (tab.newsFeedConfig != null && tab.newsFeedConfig!!.adSlotIdentifier != null) {
                    return tab.newsFeedConfig!!.adSlotIdentifier
                }
            }
            return null
        }

    /**
     * Keeps the order of config.productTags and stops at the first tab whose identifier matches.
     * Identifiers with no matching tab are skipped silently, and a match without product tags is
     * logged and skipped; for example ids [a, b], where only a has tags, give one SpringboardTab
     * for a.
     */
    private fun getSpringboardTabs(
        config: SpringboardConfig,
        tabConfigurations: Array<TabConfiguration>,
    ): List<SpringboardTab> {
        val springboardTabs: MutableList<SpringboardTab> = ArrayList()
        for (identifier in config.productTags) {
            for (tabConfiguration in tabConfigurations) {
                if (identifier == tabConfiguration.identifier) {
                    val productTags = tabConfiguration.productTags
                    if (productTags != null) {
                        springboardTabs.add(
                            SpringboardTab(
                                identifier,
                                productTags
                            )
                        )
                    } else {
                        Log.warn("No product tags in tab configuration.")
                    }
                    break
                }
            }
        }
        return springboardTabs
    }

    /**
     * A special tab with a configured title gets a plain TextView; without a title it gets an icon
     * from the asset pack, falling back to the bundled drawable when the pack or the file is
     * absent. Ordinary tabs always get a TextView.
     */
    private fun getViewForIndex(pos: Int): View {
        val resources = context.resources
        val assetPack = AssetPackHolder.getAssetPack()
        if (positionIsBookmarks(pos)) {
            return if (specialTabConfigurations?.bookmarks?.title != null) {
                TextView(context)
            } else {
                ImageView(context).apply {
                    val drawable = assetPack?.getDrawable("bookmark-tabbar-icon.png")
                    if (drawable != null) {
                        setImageDrawable(drawable)
                    } else {
                        setImageDrawable(
                            ResourcesCompat.getDrawable(resources, R.drawable.ic_bookmark_black_24dp, null)
                        )
                    }
                }
            }
        } else if (positionIsDownloads(pos)) {
            return if (specialTabConfigurations?.downloads?.title != null) {
                TextView(context)
            } else {
                ImageView(context).apply {
                    val drawable = assetPack?.getDrawable("archive-tabbar-icon.png")
                    if (drawable != null) {
                        setImageDrawable(drawable)
                    } else {
                        setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_archive_black_24dp,
                                null
                            )
                        )
                    }
                }
            }
        } else if (positionIsSettings(pos)) {
            return if (specialTabConfigurations?.settings?.title != null) {
                TextView(context)
            } else {
                ImageView(context).apply {
                    val drawable = assetPack?.getDrawable("settings-tabbar-icon.png")
                    if (drawable != null) {
                        setImageDrawable(drawable)
                    } else {
                        setImageDrawable(
                            ResourcesCompat.getDrawable(
                                resources,
                                R.drawable.ic_settings_black_24dp,
                                null
                            )
                        )
                    }
                }
            }
        } else {
            return TextView(context)
        }
    }

    private fun positionIsBookmarks(pos: Int) = positionIsId(pos, "_bookmarks_")

    private fun positionIsDownloads(pos: Int) = positionIsId(pos, "_downloads_")

    private fun positionIsSettings(pos: Int) = positionIsId(pos, "_settings_")

    /**
     * False when the array is null or empty; otherwise compares the identifier stored at pos with
     * id.
     */
    private fun positionIsId(pos: Int, id: String): Boolean {
        if (tabConfigurations == null) {
            return false
        }
        if (tabConfigurations!!.isEmpty()) {
            return false
        }
        return tabConfigurations!![pos].identifier == id
    }

    /**
     * Maps the -1 of indexOfFirst to POSITION_NONE so callers can return the result straight to
     * the pager.
     */
    private fun indexOfFragmentById(id: String): Int {
        if (null == tabConfigurations) {
            return POSITION_NONE
        }
        return tabConfigurations!!.indexOfFirst { it.identifier == id }.let {
            if (it == -1) {
                POSITION_NONE
            } else {
                it
            }
        }
    }

    /**
     * Each make* factory below uses isEditionsEnabled to choose between the editions fragment and
     * the older fragment for the same tab kind.
     */
    private fun makeBookmarks(): Fragment {
        return if (isEditionsEnabled) {
            EditionBookmarksFragment()
        } else {
            BookmarksFragment.newInstance()
        }
    }

    private fun makeDownloads(pos: Int): Fragment {
        return if (isEditionsEnabled) {
            DownloadedEditionsFragment()
        } else {
            DownloadedIssuesFragment.newInstance(pos)
        }
    }

    /**
     * The editions variant gets the tag arrays as lists, while the older variant receives the
     * arrays unchanged and also the organization tag.
     */
    private fun makeLatestIssuesFragment(pos: Int, tabConfiguration: TabConfiguration): Fragment {
        return if (isEditionsEnabled) {
            LatestEditionsFragment.newInstance(
                LatestEditionsFragmentConfig(
                    tabConfiguration.mainProductTags.toList(),
                    tabConfiguration.secondaryProductTags?.toList(),
                    tabConfiguration.publishDateAdditionalSecondaryProductTags?.toList(),
                    tabConfiguration.publishDateTimezone,
                ),
                pos
            )
        } else {
            LatestIssuesFragment.newInstance(
                tabConfiguration.mainProductTags,
                tabConfiguration.secondaryProductTags,
                tabConfiguration.organizationTag,
                tabConfiguration.publishDateAdditionalSecondaryProductTags,
                tabConfiguration.publishDateTimezone,
                pos,
            )
        }
    }

    private fun makeProductFragment(pos: Int, tabConfiguration: TabConfiguration, productTags: Array<String>): Fragment {
        return if (isEditionsEnabled) {
            EditionsProductFragment.newInstance(productTags, pos)
        } else {
            ProductsFragment.newInstance(
                productTags,
                tabConfiguration.organizationTag,
                pos
            )
        }
    }

    /**
     * Springboard tabs are resolved against the full configuration array, because the springboard
     * refers to other tabs by identifier.
     */
    private fun makeSpringboardFragment(pos: Int, tabConfiguration: TabConfiguration, tabConfigurations: Array<TabConfiguration>, springboardConfig: SpringboardConfig): Fragment {
        val springboardTabs = getSpringboardTabs(springboardConfig, tabConfigurations)
        return if (isEditionsEnabled) {
            EditionsSpringboardFragment.newInstance(
                springboardConfig,
                springboardTabs,
                pos
            )
        } else {
            SpringboardFragment.newInstance(
                springboardConfig,
                springboardTabs,
                pos,
                tabConfiguration.editorialPicksConfiguration,
                productAccessGroupDisplay
            )
        }
    }

    /**
     * Special tabs use the configured title or else a localized default, and are checked before
     * the null and range tests; ordinary tabs with no name get an empty string.
     */
    override fun getPageTitle(i: Int): CharSequence {
        return when {
            positionIsBookmarks(i) -> specialTabConfigurations?.bookmarks?.title
                ?: localeContext.getString(R.string.ui_tab_title_bookmarks)

            positionIsDownloads(i) -> specialTabConfigurations?.downloads?.title
                ?: localeContext.getString(R.string.ui_tab_title_downloads)

            positionIsSettings(i) -> specialTabConfigurations?.settings?.title
                ?: localeContext.getString(R.string.ui_menu_title_settings)

            tabConfigurations == null -> ""

            i < 0 || i >= tabConfigurations!!.size -> {
                Log.error("Postion out of tabConfigurations bound")
                ""
            }

            tabConfigurations!!.isEmpty() -> ""

            else -> tabConfigurations!![i].name ?: ""
        }
    }

    /**
     * Receives true only when the tabs actually changed after the first configuration was set.
     */
    interface Callbacks {
        fun onPagesChanged(firstPageScrolledTo: Boolean)
    }

    /**
     * Dropping the entry keeps getFragmentAt from returning a fragment the pager has already
     * destroyed.
     */
    override fun destroyItem(container: ViewGroup, i: Int, obj: Any) {
        super.destroyItem(container, i, obj)
        registeredFragments.remove(i)
    }

    fun getTabTitleProvider(): TabTitleProvider {
        return tabTitleProvider
    }

    /**
     * Known values are 0 center, 1 left and 2 right; any other number is treated as center.
     */
    private fun pinningToTabGroup(pinning: Int): TabGroup {
        return when (pinning) {
            0 -> TabGroup.TAB_GROUP_CENTER
            1 -> TabGroup.TAB_GROUP_LEFT
            2 -> TabGroup.TAB_GROUP_RIGHT
            else -> TabGroup.TAB_GROUP_CENTER
        }
    }

    /**
     * Called by the pager after notifyDataSetChanged. Older bookmarks, downloads and settings
     * fragments follow their identifier to its current index, while other fragments must implement
     * TabConfigEquality and keep their stored position only if the tab there still matches;
     * POSITION_NONE makes the pager rebuild that page.
     */
    override fun getItemPosition(fragment: Any): Int {
        if (fragment is BookmarksFragment) {
            return indexOfFragmentById("_bookmarks_")
        } else if (fragment is DownloadedIssuesFragment) {
            return indexOfFragmentById("_downloads_")
        } else if (fragment is SettingsPageFragment) {
            return indexOfFragmentById("_settings_")
        } else if (tabConfigurations != null) {
            if (tabConfigurations!!.isEmpty()) {
                Log.warn("asked for position of ProductsFragment when no products loaded?, fragment: $fragment")
                return POSITION_NONE
            } else if (fragment is TabConfigEquality) {
                val fragment = fragment as TabConfigEquality
                val position = fragment.position
                if (position >= tabConfigurations!!.size) {
                    Log.warn("Fragment does not have an associated tab configuration")
                    return POSITION_NONE
                }
                return if (fragment.matches(tabConfigurations!![position])) {
                    position
                } else {
                    POSITION_NONE
                }
            } else {
                // error throws IllegalStateException for any other fragment type while
                // configurations are loaded.
                error("Fragment type not supported")
            }
        }
        return POSITION_NONE
    }

    /**
     * Linear search returning the first tab whose identifier equals tabIdentifier, or
     * POSITION_NONE.
     */
    fun getItemPosition(tabIdentifier: String): Int {
        if (tabConfigurations == null) {
            return POSITION_NONE
        }
        for (i in tabConfigurations!!.indices) {
            if ((tabIdentifier == tabConfigurations!![i].identifier)) {
                return i
            }
        }
        return POSITION_NONE
    }

    /**
     * Equality is element-wise on the tab array plus equals on the special config; a null old
     * array never equals the new one, so the first call counts as a change. On a change the offset
     * grows by the old count, e.g. 5 tabs replaced by different ones raises itemIdentifierStart by
     * 5.
     */
    fun setTabConfigurations(
        tabConfigurations: Array<TabConfiguration>,
        specialTabConfigurations: SpecialTabsConfiguration,
    ) {
        val equal = this.tabConfigurations.contentEquals(tabConfigurations)
        val equalSpecial = this.specialTabConfigurations == specialTabConfigurations
        val shallowEqual = equal && equalSpecial
        val oldSize = this.tabConfigurations?.size ?: 0
        if (!shallowEqual) {
            itemIdentifierStart += oldSize
        }
        // Both fields are stored before notifyDataSetChanged because the pager reads count and
        // positions again during that call.
        this.tabConfigurations = tabConfigurations
        this.specialTabConfigurations = specialTabConfigurations
        notifyDataSetChanged()
        // Reports a change only for differing tabs after the first set; firstTabsSet is cleared
        // afterwards so the next call can report true.
        listener.onPagesChanged(!shallowEqual && !firstTabsSet)
        firstTabsSet = false
    }

    /**
     * Only the tab array is cleared, so the count drops to 0; the special-tab settings are kept.
     */
    fun clear() {
        tabConfigurations = null
        try {
            // An IllegalStateException from the pager refresh is swallowed, leaving
            // tabConfigurations null regardless.
            notifyDataSetChanged()
        } catch (e: IllegalStateException) {
            // Ignored
        }
    }

    /**
     * Zero while no configuration is set, so the pager shows no pages.
     */
    override fun getCount(): Int {
        return tabConfigurations?.size ?: 0
    }

    fun getFragmentAt(position: Int): Fragment? {
        return registeredFragments[position]
    }
}
