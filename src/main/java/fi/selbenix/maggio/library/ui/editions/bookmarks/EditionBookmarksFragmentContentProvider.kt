/*
 * Loads bookmarks through BookmarksProvider and republishes them on a shared flow: load() hands
 * the provider a callback, and each result is emitted from a coroutine launched in the given
 * scope. The flow has no replay, so only collectors active at emit time receive a result.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.bookmarks.BookmarksProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

public class EditionBookmarksFragmentContentProvider(
    private val bookmarksProvider: BookmarksProvider,
    private val scope: CoroutineScope,
) {

    internal val bookmarksMutableSharedFlow = MutableSharedFlow<List<Bookmark>>()
    public val bookmarksFlow: SharedFlow<List<Bookmark>> = bookmarksMutableSharedFlow.asSharedFlow()

    public fun load() {
        bookmarksProvider.load {
            scope.launch {
                // A null result from the provider is emitted as an empty list, so collectors never
                // see null.
                bookmarksMutableSharedFlow.emit(it ?: emptyList())
            }
        }
    }
}
