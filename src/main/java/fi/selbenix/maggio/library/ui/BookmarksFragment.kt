/*
 * Shows the user's bookmarks in a grid under a full-width title header, and lets the user open one
 * or pick several to remove. onCreate gets the bookmarks provider and the user profile.
 * onCreateView builds the adapter, grid and delete toolbar, shows the provider's cached bookmarks
 * at once and then asks for a fresh load; another load runs whenever the fragment becomes visible
 * while resumed. Clicks go through onBookmarkClicked: outside delete mode they open the bookmark's
 * issue page through the host's IssueCallbacks, and inside it they toggle the clicked position in
 * selectedPositions, which the adapter reads back through isSelected.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.editions.internal.util.LocaleContextHolder
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.UserProfile
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.ui.view.DynamicColumnsGridLayoutManager
import fi.selbenix.maggio.library.ui.view.SingleProductGridMarginDecoration
import fi.selbenix.maggio.library.util.UIUtils

internal class BookmarksFragment : Fragment(), DeleteItemsToolbar.Listener, BookmarksAdapter.SelectionDelegate, ScrollableFragment {
    private val localeContext: LocaleContext = LocaleContextHolder.INSTANCE.localeContext
    /**
     * Assigned in onAttach only when the host context implements IssueCallbacks; onBookmarkClicked
     * reads it when not in delete mode.
     */
    private lateinit var issueCallback: IssueCallbacks
    private lateinit var emptyText: TextView
    private lateinit var gridView: RecyclerView
    private lateinit var bookmarksAdapter: BookmarksAdapter
    private lateinit var layoutManager: DynamicColumnsGridLayoutManager
    private lateinit var deleteItemsToolbar: DeleteItemsToolbar
    /**
     * The list last given to the adapter, from the provider's cache or a load; it is null for a
     * signed-out user, and deleteSelectedItems indexes into it by selected position.
     */
    private var bookmarks: List<Bookmark>? = null
    /**
     * Stays null when no provider is configured; every use goes through ?. so the grid then shows
     * no bookmarks.
     */
    private var bookmarksProvider: BookmarksProvider? = null
    private lateinit var userProfile: UserProfile

    /**
     * Bookmarks selected for removal
     */
    private var selectedPositions: HashSet<Int> = HashSet()
    /**
     * Switches onBookmarkClicked between opening a bookmark and toggling its selection.
     */
    private var inDeleteMode = false

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is IssueCallbacks) {
            issueCallback = context
        }
    }

   override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both nullable layers must hold a value for a provider to be used; a missing one is only
        // logged, not thrown.
        val maggioBookmarksProvider: BookmarksProvider? = Provider.bookmarksProvider.value?.value
        if (maggioBookmarksProvider != null) {
            bookmarksProvider = maggioBookmarksProvider
        } else {
            Log.error("BookmarksFragment instantiated without a configured bookmarks provider instance")
        }

        // Throws rather than continuing without a profile, because loadBookmarks checks
        // isAuthenticated on it.
        userProfile = UserProfile.newInstance(context) ?: throw IllegalStateException("UserProfile returned null")
    }

   override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.m_fragment_bookmarks, container, false) ?: return null
        // Header row handed to the adapter; the span lookup below gives it the full row width.
        val groupSeparator = inflater.inflate(R.layout.m_recycler_grid_group_separator, container, false)
        groupSeparator.findViewById<TextView>(R.id.m_group_separator_text).apply {
            text = localeContext.getString(R.string.ui_tab_title_bookmarks)
        }

        val context = requireContext()
        bookmarksAdapter = BookmarksAdapter(context, groupSeparator, ::onBookmarkClicked, this)

        gridView = view.findViewById<RecyclerView>(R.id.m_grid).apply {
            addItemDecoration(SingleProductGridMarginDecoration(context))
        }

        gridView.adapter = bookmarksAdapter
        emptyText = (view.findViewById<TextView>(android.R.id.empty)).apply {
            text = localeContext.getString(R.string.ui_bookmarks_empty_msg)
        }

        layoutManager = DynamicColumnsGridLayoutManager(context).apply {
            // Each column is at most 200 dp wide, converted to pixels for the screen density.
            val columnWidthDp = 200f
            setMaxColumnWidth(Helpers.convertDpToPixels(context, columnWidthDp).toInt())
            spanSizeLookup = object: GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Position 0 is the header, so it takes every span; each bookmark takes one.
                    // With 3 columns, the header fills a row and the bookmarks sit three to a row
                    // below it.
                    return when (position) {
                        0 -> layoutManager.spanCount
                        else -> 1
                    }
                }
            }
        }

        gridView.layoutManager = layoutManager

        // The cached list is shown first so the grid is not blank while loadBookmarks fetches; the
        // load's callback then replaces it.
        bookmarks = bookmarksProvider?.getLastBookmarks()
        bookmarksAdapter.setBookmarks(bookmarks)
        updateNoBookmarksMessage(bookmarks)
        loadBookmarks()

        deleteItemsToolbar = DeleteItemsToolbar(view.findViewById(R.id.m_delete_items_toolbar),
                view.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                view.findViewById(R.id.m_toolbar_delete_items_edit_active),
                localeContext.getString(R.string.ui_delete_bookmarks), this)

        // No select all button for bookmarks; deletion mode is left by pressing Done.
        deleteItemsToolbar.setSelectAllEnabled(false)
        return view
    }

    private fun loadBookmarks() {
        if (userProfile.isAuthenticated) {
            // The callback updates the field, the adapter and the empty message together so they
            // stay in step.
            bookmarksProvider?.load {
                bookmarks = it
                bookmarksAdapter.setBookmarks(it)
                updateNoBookmarksMessage(bookmarks)
            }
        } else {
            // Signed-out users get no bookmarks and always see the empty message.
            bookmarks = null
            bookmarksAdapter.setBookmarks(null)
            emptyText.visibility = View.VISIBLE
        }
    }

    override fun onDone() {
        // Leaving delete mode drops the selection and redraws, so selection marks disappear and
        // the toolbar updates.
        inDeleteMode = false
        selectedPositions.clear()
        updateViews()
    }

    override fun onItemDeletionModeActivated() {
        inDeleteMode = true
        // Starts each delete session with nothing selected; no redraw is needed because nothing
        // was selected while outside delete mode.
        selectedPositions.clear()
    }

    /**
     * Select all is disabled on the toolbar in onCreateView, so this has nothing to do.
     */
    override fun onSelectButton() {}

    override fun onDeleteButton() {
        deleteSelectedItems()
    }

    override fun resetScroll() {
        UIUtils.scrollRecyclerViewToTop(gridView)
    }

    override fun viewContainsItems(): Boolean {
        return bookmarksAdapter.itemCount > 0
    }

    /**
     * Check if item at [position] is selected
     */
    override fun isSelected(position: Int): Boolean {
        return selectedPositions.contains(position)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        // Reloads only when the page is both shown and resumed, so a hint that arrives before the
        // fragment is resumed does not trigger a load.
        if (isVisibleToUser && isResumed) {
            loadBookmarks()
        }
    }

    private fun onBookmarkClicked(bookmark: Bookmark, position: Int) {
        if (inDeleteMode) {
            // Clicking a selected position unselects it, and clicking any other position selects
            // it.
            if (selectedPositions.contains(position)) {
                selectedPositions.remove(position)
            } else {
                selectedPositions.add(position)
            }

            updateViews()
        } else {
            // The host opens the bookmarked issue at the saved page.
            issueCallback.onBookmarkSelected(bookmark.issueUuid, bookmark.pageNumber)
        }
    }

    private fun updateNoBookmarksMessage(bookmarks: List<Bookmark>?) {

        // A null list and an empty list both show the empty message.
        if (!bookmarks.isNullOrEmpty()) {
            emptyText.visibility = View.GONE
        } else {
            emptyText.visibility = View.VISIBLE
        }
    }

    private fun updateViews() {
        // The toolbar's state follows whether anything is selected, and every item is redrawn so
        // its selection mark matches selectedPositions.
        deleteItemsToolbar.update(selectedPositions.isNotEmpty())
        bookmarksAdapter.notifyDataSetChanged()
    }
    /**
     * Delete currently selected items
     */
    private fun deleteSelectedItems() {
        // With no list there is nothing to index, so the method returns and the selection is kept.
        val bookmarks = this.bookmarks ?: return

        // One removal request is made per selected position; each success reloads the list from
        // the provider.
        selectedPositions.forEach {
            val bookmark = bookmarks[it]
            bookmarksProvider?.removeBookmark(bookmark.pageNumber, bookmark.issueUuid) { success ->
                if (success) {
                    loadBookmarks()
                    updateViews()
                } else {
                    // A toast is shown for each removal that fails.
                    Toast.makeText(context, resources.getString(R.string.ui_error_removing_bookmark), Toast.LENGTH_LONG).show()
                }
            }
        }

        // Without waiting for the removal callbacks, the adapter gets the provider's cached list
        // and the selection is cleared.
        bookmarksAdapter.setBookmarks(bookmarksProvider?.getLastBookmarks())
        selectedPositions.clear()
        updateViews()
    }

    companion object {
        @JvmStatic
        fun newInstance(): BookmarksFragment {
            // The fragment takes no arguments, so the bundle stays empty.
            val args = Bundle()
            val fragment = BookmarksFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
