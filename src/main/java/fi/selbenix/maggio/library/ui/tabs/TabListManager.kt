/*
 * Manages the drawer's tab list: it binds a TabListAdapter to the list view, spaces tab groups
 * apart, and controls when the drawer may be swiped. Tapping an item first reports the position
 * through the callback and then closes the drawer. The manager registers itself as the drawer
 * listener so that swiping is allowed only while the drawer is open.
 */
package fi.selbenix.maggio.library.ui.tabs

import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.maggio.library.standalone.R

/**
 * The list view itself is the drawer view passed to isDrawerOpen, openDrawer and closeDrawer, so
 * it must be a drawer child of drawerLayout.
 */
class TabListManager(
        private val listView: RecyclerView,
        private val drawerLayout: DrawerLayout,
        private val tabTitleProvider: TabTitleProvider,
        layoutInflater: LayoutInflater,
        private val callback: (position: Int) -> Unit
) : DrawerLayout.DrawerListener {
    private val listAdapter: TabListAdapter

    init {
        listAdapter = TabListAdapter(tabTitleProvider, layoutInflater) { position: Int ->
            callback(position)
            closeDrawer()
        }
        // The check keeps a reused list from gaining a second decoration each time a manager is
        // built; the one kept uses the provider captured when it was first added.
        if (listView.itemDecorationCount == 0) {
            listView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val position = parent.getChildAdapterPosition(view)
                    // For groups [A, A, B], position 1 gets the group spacing below it and
                    // position 0 gets none, while the last item is never given an offset.
                    if (position < tabTitleProvider.count - 1) {
                        if (tabTitleProvider.getTabGroup(position) != tabTitleProvider.getTabGroup(position + 1)) {
                            outRect.bottom = parent.context.resources.getDimension(R.dimen.m_list_news_toc_vertical_group_spacing_margin).toInt()
                        } else {
                            outRect.bottom = 0
                        }
                    }
                }
            })
        }
        this.listView.adapter = listAdapter

        drawerLayout.addDrawerListener(this)
        // Starts locked closed, so a swipe cannot open the list; openDrawer still opens it
        // programmatically.
        setAllowSwipe(false)
    }

    private fun closeDrawer() {
        if (drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.closeDrawer(listView)
        }
    }

    private fun setAllowSwipe(allow: Boolean) {
        if (allow) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        }
    }

    override fun onDrawerClosed(drawerView: View) {
        setAllowSwipe(false)
    }

    /**
     * Unlocked while open so the user can swipe the list shut; onDrawerClosed locks it again.
     */
    override fun onDrawerOpened(drawerView: View) {
        setAllowSwipe(true)
    }

    override fun onDrawerStateChanged(newState: Int) = Unit
    override fun onDrawerSlide(drawerView: View, slideOffset: Float) = Unit

    fun openDrawer(position: Int) {
        // Scrolls first so the current tab is in view as the drawer slides open.
        listView.scrollToPosition(position)
        if (!drawerLayout.isDrawerOpen(listView)) {
            drawerLayout.openDrawer(listView)
        }
    }

}
