package fi.selbenix.common.ui.tabbar

import android.app.Activity
import android.view.Menu
import androidx.annotation.IdRes
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Fills a bottom navigation bar with [tabs] and shows the selected tab's fragment in the
 * container view. A tab's fragment is made when the tab is first shown; with [retainFragments]
 * the fragments of other tabs are hidden and kept, otherwise they are removed.
 */
class TabBarController(
    private val activity: Activity,
    private var fragmentManager: FragmentManager?,
    private val bottomNavigationView: BottomNavigationView,
    private var reselectionListener: TabReselectionListener?,
    @IdRes private val containerViewId: Int,
    private val tabs: List<ITab>,
    initialTab: ITab,
    private var selectionListener: TabSelectionListener?,
    private val retainFragments: Boolean,
) {
    /**
     * Also called for the initial tab during construction, after its fragment transaction is
     * committed.
     */
    interface TabSelectionListener {
        fun onTabSelected(activity: Activity, tab: ITab)
    }

    /**
     * Told when the already selected tab is tapped again.
     */
    interface TabReselectionListener {
        fun onTabReselected(activity: Activity, tab: ITab)
    }

    /**
     * Null until a select gets through; a select without a fragment manager leaves it as it was.
     */
    private var selectedTab: ITab? = null

    init {
        val menu = bottomNavigationView.menu
        menu.clear()
        // The list index is the menu order, so the bar shows the tabs in list order.
        tabs.forEachIndexed { index, tab ->
            menu.add(Menu.NONE, tab.id, index, tab.localInfo.title).icon = tab.localInfo.icon
        }
        // Returns false only for an id that matches no tab, so the bar does not mark such an item
        // as selected.
        bottomNavigationView.setOnItemSelectedListener { item ->
            tabs.firstOrNull { it.id == item.itemId }?.let { select(it) } != null
        }
        bottomNavigationView.setOnItemReselectedListener { item ->
            tabs.firstOrNull { it.id == item.itemId }?.let { reselectionListener?.onTabReselected(activity, it) }
        }
        // select does not touch the menu, so the initial item is checked here; if it is not in the
        // menu, nothing is checked.
        menu.findItem(initialTab.id)?.isChecked = true
        select(initialTab)
    }

    /**
     * Must stay stable so that fragments restored into a recreated activity are found again.
     * Example: id 3 gives "tab_bar_controller_tab_3".
     */
    private fun tag(tab: ITab) = "tab_bar_controller_tab_${tab.id}"

    private fun select(tab: ITab) {
        // After onDestroyView, selection does nothing.
        val fragmentManager = fragmentManager ?: return
        // Tapping the current tab again goes to the reselection listener, not here.
        if (tab.id == selectedTab?.id) return
        val transaction = fragmentManager.beginTransaction()
        // Every other tab's fragment goes out of sight, also ones a recreated activity restored.
        tabs.filter { it.id != tab.id }.forEach { other ->
            fragmentManager.findFragmentByTag(tag(other))?.let { fragment ->
                if (other.id == selectedTab?.id) {
                    (fragment as? TabVisibility)?.onTabVisibilityChanged(false)
                }
                // A removed fragment is made anew with tab.fragment() the next time its tab is
                // shown.
                if (retainFragments) transaction.hide(fragment) else transaction.remove(fragment)
            }
        }
        val fragment = fragmentManager.findFragmentByTag(tag(tab))
            ?.also { transaction.show(it) }
            ?: tab.fragment().also { transaction.add(containerViewId, it, tag(tab)) }
        // commit() runs later, so a new fragment is told it is visible before it is attached and
        // has views.
        transaction.commit()
        (fragment as? TabVisibility)?.onTabVisibilityChanged(true)
        selectedTab = tab
        selectionListener?.onTabSelected(activity, tab)
    }

    /**
     * Detaches from the bar and drops the references, so nothing is selected after the view is
     * gone.
     */
    fun onDestroyView() {
        // The fragment manager and the listeners are dropped as well, so a late call neither
        // selects nor notifies.
        bottomNavigationView.setOnItemSelectedListener(null)
        bottomNavigationView.setOnItemReselectedListener(null)
        fragmentManager = null
        selectionListener = null
        reselectionListener = null
    }
}
