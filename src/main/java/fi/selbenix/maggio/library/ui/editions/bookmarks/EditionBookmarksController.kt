/*
 * Runs the bookmarks screen: a content provider's flow delivers the bookmark list, which is pushed
 * into the adapter and a deletion coordinator and decides whether the grid or the empty message
 * shows. Taps either toggle a bookmark's selection, when the coordinator is in edit mode, or open
 * the bookmark's edition at its page. The delete toolbar turns edit mode on and off and triggers
 * deletion, and each deletion reloads the list. All wiring happens in `init`, and every collector
 * runs in the supplied scope, so building an instance starts collection and the first load.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import fi.selbenix.maggio.library.editions.EditionsInteractiveOpener
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionBookmarksBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.EditionBookmarksFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@Suppress("TooManyFunctions")
class EditionBookmarksController(
    private val context: Context,
    private val binding: FragmentEditionBookmarksBinding,
    private val bookmarksGateway: BookmarksGateway,
    private val bookmarksProvider: BookmarksProvider,
    private val localeContext: LocaleContext,
    val editionOpener: EditionsInteractiveOpener,
    private val scope: CoroutineScope,
) {
    /**
     * Assigned during `setup()` from `init`; `load()` and `onConfigurationChanged()` read them
     * afterwards.
     */
    private var contentProvider: EditionBookmarksFragmentContentProvider? = null
    private var deleteToolbar: DeleteItemsToolbar? = null

    private var adapter: EditionBookmarksAdapter? = null

    init {
        setup()
    }

    private fun setup() {
        val noBookmarksMessage = localeContext.getString(R.string.ui_no_bookmarks_message)
        binding.empty.text = noBookmarksMessage

        val recyclerView = binding.recyclerView

        val deletionCoordinator = DeletionCoordinator(bookmarksGateway, scope)

        val adapter = EditionBookmarksAdapter(context, localeContext)
        this.adapter = adapter
        val contentProvider = EditionBookmarksFragmentContentProvider(bookmarksProvider, scope)
        this.contentProvider = contentProvider
        // The coordinator's list is updated before the adapter, so `viewContainsItems()` and
        // selection checks agree with what is shown. Toolbar visibility is then recomputed from
        // the current selection.
        contentProvider.bookmarksFlow.onEach { bookmarks ->
            deletionCoordinator.allBookmarks = bookmarks
            adapter.bookmarks = bookmarks
            updateDeletionUI(deletionCoordinator.selectedBookmarks.isNotEmpty())
            updateView(bookmarks)
        }.launchIn(scope)

        deletionCoordinator.selectedBookmarksFlow.onEach { selectedBookmarks ->
            adapter.selectedBookmarks = selectedBookmarks
            updateDeletionUI(deletionCoordinator.selectedBookmarks.isNotEmpty())
        }.launchIn(scope)

        // A finished deletion triggers a reload, and the remaining list comes back through
        // `bookmarksFlow` above, refreshing the adapter, the coordinator and the empty view.
        deletionCoordinator.deletedBookmarksSharedFlow.onEach {
            contentProvider.load()
        }.launchIn(scope)

        adapter.apply {
            val gridLayoutManager = EditionsGridLayoutManager(context).apply {
                // The adapter decides how many columns each position spans, given the grid's
                // current span count.
                spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        return adapter.getSpanSize(position, this@apply.spanCount)
                    }
                }
                orientation = RecyclerView.VERTICAL
            }

            recyclerView.adapter = this
            recyclerView.layoutManager = gridLayoutManager
            recyclerView.addItemDecoration(EditionBookmarksFragmentMarginDecoration(gridLayoutManager))
        }

        // The same tap means selection in edit mode and navigation otherwise, so edit mode must be
        // switched off through the toolbar before bookmarks open again.
        adapter.bookmarkTappedFlow.onEach { bookmark: Bookmark ->
            if (deletionCoordinator.isInEditMode) {
                deletionCoordinator.toggleBookmarkSelection(bookmark)
            } else {
                // `UUID.fromString` throws `IllegalArgumentException` when `issueUuid` is not in
                // UUID form.
                val magazineId = UUID.fromString(bookmark.issueUuid)
                editionOpener.openEditionById(magazineId, bookmark.pageNumber)
            }
        }.launchIn(scope)

        // The three views are looked up by id under the binding root, and each listener callback
        // forwards to the deletion coordinator.
        deleteToolbar = DeleteItemsToolbar(
            binding.root.findViewById(R.id.m_delete_items_toolbar),
            binding.root.findViewById(R.id.m_toolbar_delete_items_edit_inactive),
            binding.root.findViewById(R.id.m_toolbar_delete_items_edit_active),
            localeContext.getString(R.string.ui_delete_issues),
            object : DeleteItemsToolbar.Listener {
                override fun onItemDeletionModeActivated() {
                    deletionCoordinator.enableEditMode()
                }

                override fun onDeleteButton() {
                    deletionCoordinator.deleteSelectedBookmarks()
                }

                // Select-all is disabled below, so this callback is left empty.
                override fun onSelectButton() {
                    // Does nothing
                }

                override fun onDone() {
                    deletionCoordinator.disableEditMode()
                }

                // This reads the coordinator's copy of the latest list, which is only filled after
                // the first emission of `bookmarksFlow`.
                override fun viewContainsItems(): Boolean {
                    return deletionCoordinator.allBookmarks.isNotEmpty()
                }
            },
        ).apply {
            setSelectAllEnabled(false)
        }

        // The first load is requested last, after all collectors have been launched.
        contentProvider.load()
    }

    /**
     * An empty list shows the message and removes the grid from layout, and any other list does
     * the reverse.
     */
    internal fun updateView(editionBookmarks: List<Bookmark>) {
        val empty = binding.empty
        val recyclerView = binding.recyclerView

        if (editionBookmarks.isEmpty()) {
            empty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            empty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * The first visible position is kept, for example 12, then the adapter is set again so items
     * rebind for the new configuration, and the grid scrolls back to 12. A layout manager that is
     * not a grid gives 0.
     */
    fun onConfigurationChanged() {
        val recyclerView = binding.recyclerView

        val layoutManager = recyclerView.layoutManager as? GridLayoutManager
        val gridState = layoutManager?.findFirstVisibleItemPosition() ?: 0

        recyclerView.adapter = adapter
        recyclerView.layoutManager?.scrollToPosition(gridState)
    }

    /**
     * Calls made while `deleteToolbar` is still null are skipped.
     */
    internal fun updateDeletionUI(isDeleteToolbarVisible: Boolean) {
        deleteToolbar?.update(isDeleteToolbarVisible)
    }

    /**
     * Reloads on request, and does nothing if `contentProvider` has not been set.
     */
    fun load() {
        contentProvider?.load()
    }
}
