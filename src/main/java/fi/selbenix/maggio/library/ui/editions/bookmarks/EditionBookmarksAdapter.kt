/*
 * Shows a header row followed by one grid cell per bookmark, so adapter position 0 is the header
 * and position p maps to bookmarks[p - 1]. Replacing the bookmarks list sends per-item removal
 * notifications when items were only dropped, and a full refresh otherwise. Changing the selection
 * only updates the overlays of visible cells, through the RecyclerView captured on attach. Taps on
 * a cover are emitted on bookmarkTappedFlow from a coroutine on Scopes.main.
 */
package fi.selbenix.maggio.library.ui.editions.bookmarks

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.BookmarkCellBinding
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.ui.loadImageWithPlaceholders
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class EditionBookmarksAdapter(
    private val context: Context,
    private val localeContext: LocaleContext
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), BookmarkTapSource {

    /**
     * Built with no replay or extra buffer, so a tap emitted while nothing collects the flow is
     * not kept for later collectors.
     */
    private val mutableBookmarkTappedFlow = MutableSharedFlow<Bookmark>()
    override val bookmarkTappedFlow: SharedFlow<Bookmark> = mutableBookmarkTappedFlow.asSharedFlow()

    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Set only between attach and detach; while it is null, updateVisibleCells does nothing.
     */
    private var recyclerView: RecyclerView? = null

    @SuppressLint("NotifyDataSetChanged")
    var bookmarks: List<Bookmark> = listOf()
        set(value) {
            val oldBookmarks = field
            // The new list is stored before the equality check, so an equal list still replaces
            // the old reference.
            field = value
            if (oldBookmarks == value) {
                return
            }

            // Pure removal: the new list is shorter and every new item was already present.
            // Example: old [A, B, C, D] and new [B, D] remove A and C at indexes 0 and 2.
            if (oldBookmarks.size > value.size && oldBookmarks.containsAll(value)) {
                val removedBookmarks = oldBookmarks.filterNot(value.toSet()::contains)
                val removedBookmarkIndexes = removedBookmarks.map(oldBookmarks::indexOf)
                // The loop runs in descending order so earlier removals don't shift later
                // positions; the example notifies position 3 and then position 1, each offset by
                // one for the header.
                for (removedBookmarkIndex in removedBookmarkIndexes.reversed()) {
                    // Header is the first item.
                    notifyItemRemoved(removedBookmarkIndex + 1)
                }
            } else {
                // Covers additions, replacements and any other change the removal branch cannot
                // describe.
                notifyDataSetChanged()
            }
        }

    var selectedBookmarks: Set<Bookmark> = setOf()
        set(value) {
            field = value
            // Cells that are not visible get their overlay state on their next bind, because
            // onBindViewHolder reads selectedBookmarks.
            updateVisibleCells()
        }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is BookmarkViewHolder) {
            // Only bookmark holders are bound; the header's title is set once, in its init.
            val bookmark = bookmarks[position - 1]
            holder.bind(bookmark, selectedBookmarks.contains(bookmark))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // viewType is the enum ordinal returned by getItemViewType, so indexing values() gives the
        // enum back.
        return when (EditionBookmarksFragmentViewType.values()[viewType]) {
            EditionBookmarksFragmentViewType.HEADER -> {
                val binding = MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false)
                HeaderViewHolder(binding)
            }
            EditionBookmarksFragmentViewType.BOOKMARK -> {
                val binding = BookmarkCellBinding.inflate(layoutInflater, parent, false)
                return BookmarkViewHolder(binding)
            }
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        (holder as? BookmarkViewHolder)?.recycle()
        super.onViewRecycled(holder)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            EditionBookmarksFragmentViewType.HEADER.ordinal
        } else {
            EditionBookmarksFragmentViewType.BOOKMARK.ordinal
        }
    }

    override fun getItemCount(): Int {
        return bookmarks.size + 1 // header
    }

    /**
     * The header spans the whole row, each bookmark one column.
     */
    fun getSpanSize(position: Int, spanCount: Int): Int =
        if (getItemViewType(position) == EditionBookmarksFragmentViewType.HEADER.ordinal) spanCount else 1

    inner class BookmarkViewHolder(private val binding: BookmarkCellBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Read by updateVisibleCells; after recycle it is null, contains(null) is false and the
         * overlay is hidden.
         */
        var bookmark: Bookmark? = null
        private var loadImageJob: Job? = null

        fun bind(bookmark: Bookmark, selected: Boolean) {
            this.bookmark = bookmark

            // Posted so that binding.root.width has been measured when configureCover builds the
            // target size.
            binding.root.post {
                configureCover(bookmark)
                binding.mName.text = bookmark.description
                binding.root.requestLayout()
            }

            // The listener is replaced on each bind so it captures the bookmark now shown; emit is
            // suspending, so it runs in a coroutine.
            binding.mImage.setOnClickListener {
                Scopes.main.launch {
                    mutableBookmarkTappedFlow.emit(bookmark)
                }
            }

            updateSelectedOverlay(selected)
        }

        private fun configureCover(bookmark: Bookmark) {
            // Without a thumbnail URL no image is requested for the cell.
            val thumbnailUrl = bookmark.thumbnailUrl ?: return
            // The width is the cell's pixel width and the height is fixed at 144 dp; on a density
            // of 2 that is 288 px.
            val size = IntSize(
                width = binding.root.width,
                height = Helpers.convertDpToPixels(context, 144f).toInt()
            )
            val scaledCoverUrl = ScaledImageUrlProvider.scaledImageUrl(
                imageUrl = thumbnailUrl.toString(),
                targetSize = size,
                dpr = 1,
                mode = ScaledImageUrlProvider.ScaledImageMode.CROP
            )

            loadImageWithPlaceholders(
                resources = binding.mImage.resources,
                url = scaledCoverUrl,
                size = size,
                imageView = binding.mImage
            )
        }

        fun recycle() {
            bookmark = null
            loadImageJob?.cancel()
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(selected: Boolean) {
            binding.mSelectedIssueOverlay.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    inner class HeaderViewHolder(private val binding: MEditionsSectionHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            // The header carries no per-position data, so its title is set only when the holder is
            // created.
            binding.mSectionTitle.text = localeContext.getString(R.string.ui_tab_title_bookmarks)
            binding.mSectionIndicator.visibility = View.GONE
        }
    }

    private fun updateVisibleCells() {
        val recyclerView = recyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        // With no visible items both positions are -1, the lookup finds no holder and the loop
        // skips it.
        val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        for (visiblePosition in firstVisiblePosition..lastVisiblePosition) {
            // The header holder fails the cast and is skipped, so only bookmark cells get an
            // overlay update.
            val visibleViewHolder =
                recyclerView.findViewHolderForAdapterPosition(visiblePosition) as?
                        BookmarkViewHolder ?: continue
            visibleViewHolder.updateSelectedOverlay(selected = selectedBookmarks.contains(visibleViewHolder.bookmark))
        }
    }
}
