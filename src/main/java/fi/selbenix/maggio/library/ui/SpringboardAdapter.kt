/*
 * Feeds a RecyclerView with catalog issues from up to two groups, one with access and one without,
 * plus an optional footer view. When both groups are set, positions run header, access issues,
 * header, no-access issues, then footer; with only one group there are no headers. getItemCount,
 * getItemViewType and issueAt all derive positions from the same two groups and footer, so every
 * change to them is followed by notifyDataSetChanged. onCreateViewHolder builds a holder per view
 * type, and onBindViewHolder fills issue cells with a scaled cover, a title picked by issueTitle
 * and a click callback.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.Log
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.R

/**
 * Supports showing issues and their title or lack there of.
 *
 * There are 3 view types supported:
 *
 * HEADER (0)
 * ISSUE (1)
 * FOOTER (2)
 */
class SpringboardAdapter(
        context: Context,
        private val issueTitle: SpringboardConfig.IssueTitle,
        private val columnCount: Int?,
        private val onClickListener: (CatalogEntry) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Set only when a column count is given: the width from displaySize divided by the columns,
     * e.g. 1080 / 3 = 360, later passed as the cover width cap.
     */
    private val fixedColumnCountMaxCoverWidth: Int? = columnCount?.let {
        displaySize(context).width / it // Roughly one column wide
    }

    private var issuesWithAccess: CatalogEntryGroup? = null
    private var issuesWithNoAccess: CatalogEntryGroup? = null

    /**
     * The setter notifies so the item count and the footer type of the last position are
     * recomputed.
     */
    private var footerView: View? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    fun setIssuesSections(issuesWithAccess: CatalogEntryGroup?, issuesWithNoAccess: CatalogEntryGroup?) {
        this.issuesWithAccess = issuesWithAccess
        this.issuesWithNoAccess = issuesWithNoAccess
        notifyDataSetChanged()
    }

    /**
     * Maps an adapter position to an issue. With both groups and 3 access issues, headers sit at 0
     * and 4: position 2 gives access issue 1, and position 5 gives no-access issue 5 - 4 - 1 = 0.
     * With one group, the position indexes it directly.
     */
    private fun issueAt(position: Int): CatalogEntry? {
        val label = issuesWithAccess
        if (label == null) {
            val withNoAccess = issuesWithNoAccess ?: return null
            return withNoAccess.issues[position]
        }

        val withNoAccess = issuesWithNoAccess
        if (withNoAccess == null) {
            return label.issues[position]
        }

        val headerWithAccess = 1
        val headerWithNoAccess = headerWithAccess + label.issues.size
        if (position <= headerWithNoAccess) {
            return label.issues[position - headerWithAccess]
        }
        return withNoAccess.issues[position - headerWithNoAccess - 1]
    }

    /**
     * Position 0 gives the access group title, any other position the no-access title; a missing
     * title becomes an empty string.
     */
    private fun textForHeaderAt(position: Int): String {
        val label = issuesWithAccess
        val withNoAccess = issuesWithNoAccess
        if (label == null || withNoAccess == null) {
            Log.error("Headers are only display when there are issues with and without access")
            return ""
        }
        return if (position == 0) label.title ?: "" else withNoAccess.title ?: ""
    }

    /**
     * E.g. 3 access issues, 2 no-access issues and a footer give 3 + 2 + 2 headers + 1 = 8.
     */
    override fun getItemCount(): Int {
        val footerOffset = if (footerView == null) 0 else 1
        val label = issuesWithAccess
        val withNoAccess = issuesWithNoAccess
        return if (label != null && withNoAccess != null) {
            label.issues.size + withNoAccess.issues.size + (2 + footerOffset)
        } else if (label != null) {
            label.issues.size + footerOffset
        } else {
            (withNoAccess?.issues?.size ?: 0) + footerOffset
        }
    }

    override fun getItemViewType(position: Int): Int {
        val label = issuesWithAccess
        val withNoAccess = issuesWithNoAccess

        // Headers exist only when both groups are set: at 0 and right after the last access issue.
        val isHeader = label != null && withNoAccess != null && (position == 0
                || position == label.issues.size + 1)

        // If the position of this view is the last index and the footer is not null return 2
        return when {
            // The footer test comes first, so the last position is always the footer while one is
            // set. The codes 2, 0 and 1 match the branches in onCreateViewHolder.
            footerView != null && position == itemCount - 1 -> {
                2
            }

            isHeader -> {
                0
            }

            else -> {
                1
            }
        }
    }
    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder,
                                  position: Int) {
        val viewType = getItemViewType(position)
        if (viewType == 2) {
            // No need to update the footer view right now
            return
        }

        if (viewType == 0) {
            viewHolder.itemView.findViewById<TextView>(R.id.m_group_separator_text).text = textForHeaderAt(position)
            return
        }

        // Only issue cells go past here; any other holder type is left unbound.
        val view = viewHolder as? IssueViewHolder ?: return

        val issue = issueAt(position) ?: return
        view.apply {
            // With a fixed column count the width cap is passed as an extra argument; a missing
            // cover size falls back to 0 x 0.
            val maxCoverImageSize = fixedColumnCountMaxCoverWidth?.let {
                maximumSizeForCoverThumbnail(imageView.context, issue.coverImageSize ?: IntSize(0, 0), it)
            } ?: run {
                maximumSizeForCoverThumbnail(imageView.context, issue.coverImageSize ?: IntSize(0, 0))
            }

            // No image load is started when the issue has no cover URL.
            issue.coverImageUrl?.let {
                val imageUrl = ScaledImageUrlProvider.scaledImageUrl(it, maxCoverImageSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
                loadImageWithPlaceholders(
                        imageView.resources,
                        imageUrl,
                        maxCoverImageSize,
                        imageView)
            }

            // NONE gives an empty title; the holder was also told at creation that titles are
            // hidden.
            val titleText = when (issueTitle) {
                SpringboardConfig.IssueTitle.PRODUCT -> issue.productName
                SpringboardConfig.IssueTitle.TITLE -> issue.name
                SpringboardConfig.IssueTitle.NONE -> ""
            }
            setTitle(titleText)
            issueId = issue.uuid
        }

        // Set on every bind, so a recycled view's listener is replaced and always reports the
        // issue bound last.
        viewHolder.itemView.setOnClickListener {
            onClickListener(issue)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            2 -> {
                // The same footer view instance backs the footer holder; creation fails if the
                // footer was cleared after the type was chosen.
                val view = footerView ?: throw IllegalStateException("footer view is null")
                ViewHolder(view)
            }
            0 -> {
                val v = inflater.inflate(R.layout.m_springboard_group_separator, parent, false)
                ViewHolder(v)
            }
            else -> {
                val v = inflater.inflate(R.layout.m_recycler_grid_springboard_item_issue, parent, false)
                // The flag tells the holder whether issue titles are hidden.
                IssueViewHolder(v, issueTitle == SpringboardConfig.IssueTitle.NONE)
            }
        }
    }

    fun setFooter(footerView: View?) {
        this.footerView = footerView
    }

    /**
     * Plain holder for header and footer views, which need no extra fields.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
