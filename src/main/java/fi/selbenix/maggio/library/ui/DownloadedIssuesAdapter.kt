/*
 * Feeds a RecyclerView with a fixed header view followed by one grid cell per downloaded catalog
 * entry. Adapter position 0 is always the header. Every later position maps to list index position
 * minus one, and onBindViewHolder, the click callback and the selection lookup all apply this
 * offset. setIssues replaces the whole list and triggers a full rebind, and selection state is
 * only queried through the optional delegate.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.standalone.R

internal class DownloadedIssuesAdapter(
    private val context: Context,
    private val headerView: View,
    private val onClickListener: (view: View, entry: CatalogEntry, position: Int) -> Unit,
    private val selectionDelegate: SelectionDelegate? = null,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val inflater = LayoutInflater.from(context)

    private var issues: List<CatalogEntry>? = null

    // region RecyclerView.Adapter

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            VIEW_TYPE_HEADER
        } else {
            VIEW_TYPE_ISSUE
        }
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        if (position > 0) {
            // Example: adapter position 3 binds issues[2], and index 2 is what the selection
            // delegate and click listener receive.
            val positionInList = position - 1
            val holder = viewHolder as IssueViewHolder
            // With no list set, the cell is left unbound.
            val entry = issues?.get(positionInList) ?: return
            val imageView: ImageView = holder.imageView
            // A missing cover size is passed on as 0 by 0.
            val imageSize = maximumSizeForCoverThumbnail(imageView.context, entry.coverImageSize ?: IntSize(0, 0))
            entry.coverImageUrl?.let {
                val imageUrl = ScaledImageUrlProvider.scaledImageUrl(it, imageSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                loadImageWithPlaceholders(imageView.resources, imageUrl, imageSize, imageView)
            }
            holder.setTitle(entry.name)
            holder.issueId = entry.uuid
            // Without a delegate, nothing shows as selected.
            holder.setSelected(selectionDelegate?.isSelected(positionInList) ?: false)
            holder.itemView.setOnClickListener {
                onClickListener(holder.itemView, entry, positionInList)
            }
        }
    }

    override fun getItemCount(): Int {
        // A null or empty list yields 0, so the header disappears too; 5 issues give 6 items.
        return issues?.takeIf { it.isNotEmpty() }?.let { it.size + 1 } ?: 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            // The same headerView instance is wrapped every time a header holder is created.
            ViewHolder(headerView)
        } else {
            val view = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
            IssueViewHolder(view, false)
        }
    }

    // endregion

    fun setIssues(issues: List<CatalogEntry>?) {
        this.issues = issues
        notifyDataSetChanged()
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface SelectionDelegate {
        fun isSelected(position: Int): Boolean
    }

    private companion object {
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ISSUE = 1
    }
}
