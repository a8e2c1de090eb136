/*
 * Feeds a RecyclerView with catalog issues, an optional leading latest-issue view and an optional
 * trailing footer. Positions map straight onto the issue list index. When the latest-issue
 * container is present, it shows issues[0] instead of a grid cell. The footer takes the slot after
 * the last issue. Both setters replace the data and redraw everything through
 * notifyDataSetChanged.
 */
package fi.selbenix.maggio.library.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.IntSize
import fi.selbenix.common.ui.ScaledImageUrlProvider
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.LatestIssueViewContainer

internal class IssuesAdapter @JvmOverloads constructor(private val context: Context, private val latestIssueViewContainer: LatestIssueViewContainer?, private val hideInfoArea: Boolean = false, private val onClickListener: (View, CatalogEntry) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  private val inflater = LayoutInflater.from(context)

  private var footerView: View? = null
  private var issues: List<CatalogEntry>? = null

  override fun getItemCount(): Int {
    // Example: 10 issues plus a footer give 11 items, and no issues and no footer give 0.
    var count = 0

    if (footerView != null) {
      count += 1
    }
    if (issues != null) {
      count += issues!!.size
    }

    return count
  }

  override fun getItemViewType(position: Int): Int {
    return when {
      // The footer is checked first, so with a footer and no issues, position 0 is the footer even
      // when a latest container exists.
      footerView != null && position == itemCount - 1 -> VIEW_TYPE_FOOTER
      isLatestIssueView(position) -> VIEW_TYPE_LATEST
      else -> VIEW_TYPE_NORMAL
    }
  }

  override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
    if (getItemViewType(position) == VIEW_TYPE_FOOTER) {
      return
    }

    if (viewHolder !is IssueViewHolder) {
      return
    }

    val issues = issues ?: return
    val issue = issues[position] ?: return

    if (isLatestIssueView(position)) {
      // The latest cell only hands the issue to its own view and gets no cover loading or click
      // listener here.
      val container = viewHolder.itemView as LatestIssueViewContainer
      container.latestIssueView.setIssue(issue)
      viewHolder.issueId = issue.uuid
      return
    }

    val imageView = viewHolder.imageView
    // A missing cover size becomes 0x0, which maximumSizeForCoverThumbnail returns as 0x0.
    val imageMaxSize = maximumSizeForCoverThumbnail(imageView.context, issue.coverImageSize ?: IntSize(0, 0))
    issue.coverImageUrl?.let { url ->
      val imageUrl = ScaledImageUrlProvider.scaledImageUrl(url, imageMaxSize, 1, ScaledImageUrlProvider.ScaledImageMode.STRETCH)
      loadImageWithPlaceholders(imageView.resources, imageUrl, imageMaxSize, imageView)
    }

    viewHolder.setTitle(issue.name)
    viewHolder.issueId = issue.uuid

    // The listener is replaced on every bind, so a recycled view reports its current issue.
    viewHolder.itemView.setOnClickListener { view ->
      onClickListener(view, issue)
    }
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    if (viewType == VIEW_TYPE_FOOTER) {
      val view = footerView ?: throw IllegalStateException("footer view is null")
      return ViewHolder(view)
    }

    val view : View
    if (viewType == VIEW_TYPE_LATEST) {
      // The single container is reused, so it is first detached from any earlier parent, since a
      // view can have only one parent.
      view = latestIssueViewContainer as View
      (view.parent as ViewGroup?)?.removeView(view)
    } else {
      view = inflater.inflate(R.layout.m_recycler_grid_item_issue, parent, false)
    }

    // Grid and latest cells both become IssueViewHolder, so onBindViewHolder can set issueId on
    // either.
    return IssueViewHolder(view, hideInfoArea)
  }

  fun setFooter(footerView: View?) {
    this.footerView = footerView
    notifyDataSetChanged()
  }

  fun setIssues(issues: List<CatalogEntry>?) {
    this.issues = issues
    notifyDataSetChanged()
  }

  fun isLatestIssueView(position: Int): Boolean {
    return latestIssueViewContainer != null && position == 0
  }

  internal class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

  companion object {
    private const val VIEW_TYPE_LATEST = 0
    private const val VIEW_TYPE_NORMAL = 1
    private const val VIEW_TYPE_FOOTER = 2
  }
}
