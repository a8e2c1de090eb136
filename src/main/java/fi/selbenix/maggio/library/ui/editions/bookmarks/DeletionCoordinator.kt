/*
 * Holds the state of bookmark edit mode: whether it is on, and which bookmarks are selected. It
 * deletes the selected bookmarks through BookmarksGateway one at a time. Every change to the
 * selection is emitted on selectedBookmarksFlow, and each finished deletion batch is emitted on
 * deletedBookmarksSharedFlow; all emissions run as coroutines in `scope`. Both flows are created
 * with no replay, so a collector that subscribes late misses earlier values.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.reader.bookmarks.BookmarksGateway
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class DeletionCoordinator(
    private val bookmarksGateway: BookmarksGateway,
    private val scope: CoroutineScope,
) {
    var isInEditMode = false
        private set

    private val selectedBookmarkSet: MutableSet<Bookmark> = mutableSetOf()
    /**
     * A read-only view of the live mutable set, not a copy. Each emission carries this same
     * object, so collectors see any later changes to the selection.
     */
    val selectedBookmarks: Set<Bookmark>
        get() = selectedBookmarkSet

    private val mutableDeletedBookmarksSharedFlow: MutableSharedFlow<Set<Bookmark>> =
        MutableSharedFlow()

    val deletedBookmarksSharedFlow: SharedFlow<Set<Bookmark>> =
        mutableDeletedBookmarksSharedFlow.asSharedFlow()

    private val selectedBookmarksMutableFlow: MutableSharedFlow<Set<Bookmark>> = MutableSharedFlow()

    val selectedBookmarksFlow: SharedFlow<Set<Bookmark>> = selectedBookmarksMutableFlow.asSharedFlow()

    var allBookmarks: List<Bookmark> = emptyList()
        set(value) {
            field = value
            // Only an empty list resets the state, by leaving edit mode and clearing the
            // selection; a non-empty list changes nothing else.
            if (field.isEmpty()) {
                isInEditMode = false
                selectedBookmarkSet.clear()
                scope.launch { selectedBookmarksMutableFlow.emit(selectedBookmarks) }
            }
        }

    private suspend fun deleteBookmark(bookmark: Bookmark) {
        // Turns the gateway's callback into a suspend call that resumes when the removal callback
        // fires. Because of this, the loop in deleteSelectedBookmarks deletes one bookmark at a
        // time.
        suspendCoroutine<Unit> { continuation ->
            bookmarksGateway.removeBookmark(bookmark.pageNumber, bookmark.issueUuid) {
                continuation.resume(Unit)
            }
        }
    }

    private fun setIsInEditMode(value: Boolean) {
        isInEditMode = value
        // Turning edit mode on or off always starts with an empty selection.
        selectedBookmarkSet.clear()
        scope.launch { selectedBookmarksMutableFlow.emit(selectedBookmarks) }
    }

    fun toggleBookmarkSelection(bookmark: Bookmark) {
        if (selectedBookmarkSet.contains(bookmark)) {
            selectedBookmarkSet.remove(bookmark)
        } else {
            selectedBookmarkSet.add(bookmark)
        }

        scope.launch { selectedBookmarksMutableFlow.emit(selectedBookmarks) }
    }

    fun deleteSelectedBookmarks() {
        scope.launch {
            // Copied before the loop because the loop removes items from the live set while it
            // iterates.
            val bookmarksToRemove = selectedBookmarks.toSet()
            bookmarksToRemove.forEach {
                deleteBookmark(it)
                selectedBookmarkSet.remove(it)
                selectedBookmarksMutableFlow.emit(selectedBookmarks)
            }
            // Emitted only after every deletion in the batch has completed.
            mutableDeletedBookmarksSharedFlow.emit(bookmarksToRemove)
        }
    }

    fun disableEditMode() {
        setIsInEditMode(value = false)
    }

    fun enableEditMode() {
        setIsInEditMode(value = true)
    }
}
