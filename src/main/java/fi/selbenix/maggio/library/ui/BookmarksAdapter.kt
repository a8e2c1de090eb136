/*
 * Feeds a RecyclerView with a fixed header view followed by one grid cell per bookmark. Each cell
 * shows a cropped, scaled thumbnail, the bookmark's description and a selection state. Adapter
 * positions are shifted by one to make room for the header, and the shifted bookmark index is what
 * the click callback and the optional selection delegate receive. Callers replace the whole list
 * through setBookmarks, which forces a full rebind.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.maggio.library.bookmarks.Bookmark
import fi.selbenix.maggio.library.standalone.R

class BookmarksAdapter(
    private val context: Context,
    private val headerView: View,
    private val onClickListener: (Bookmark, Int) -> Unit,
    private val selectionDelegate: SelectionDelegate? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)
    private var bookmarks: List<Bookmark>? = null

    /**
     * Bookmarks carry no page size, so thumbnails are sized as a portrait page of this shape.
     */
    private val minimumPlaceholderImageSize = IntSize(100, 140)

    /**
     * Position 0 is the header (type 0), and every other position is a bookmark cell (type 1);
     * creation and binding both depend on this split.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            ViewHolder(headerView)
        } else {
            val recyclerView = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
            IssueViewHolder(recyclerView, false)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header view arrives ready-made, so position 0 needs no binding.
        if (position <= 0) {
            return
        }
        val offsetPosition = position - 1
        // For example, with three bookmarks, position 1 maps to index 0 and position 3 to index 2.
        // A null list ends binding here.
        val bookmark = bookmarks?.get(offsetPosition) ?: return
        // The cast holds because positions above 0 report type 1, which is created as
        // IssueViewHolder.
        val typedholder = holder as IssueViewHolder
        val imageView = typedholder.imageView
        val context = imageView.context
        val maxSize = maximumSizeForCoverThumbnail(context, minimumPlaceholderImageSize)
        val scaledUrl = ScaledImageUrlProvider.scaledImageUrl(bookmark.thumbnailUrl.toString(), maxSize, 1, ScaledImageUrlProvider.ScaledImageMode.CROP)
        loadImageWithPlaceholders(imageView.resources, scaledUrl, maxSize, imageView)
        typedholder.setTitle(bookmark.description)
        // A missing delegate counts as not selected, and the delegate is asked by bookmark index,
        // not by adapter position.
        typedholder.setSelected(selectionDelegate?.isSelected(offsetPosition) == true)
        typedholder.itemView.setOnClickListener { onClickListener(bookmark, offsetPosition) }
    }

    override fun getItemCount(): Int {
        // One extra item for the header when there are bookmarks.
        return bookmarks?.size?.takeIf { it > 0 }?.let {
            // For example, 3 bookmarks give 4 items. A null or empty list gives 0, so the header
            // is hidden too.
            it + 1
        } ?: 0
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    fun setBookmarks(bookmarks: List<Bookmark>?) {
        this.bookmarks = bookmarks
        /**
         * Every visible item is rebound without item-level change animations.
         */
        notifyDataSetChanged()
    }

    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }
}
