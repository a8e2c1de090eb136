/*
 * Holds the views of one issue cell and switches them between idle, waiting and download-progress
 * states. Changing issueId to a new non-null id resets the cell. A recycled holder therefore drops
 * the previous issue's progress and selection before reuse. Download progress is drawn as an
 * overlay whose width shrinks across the cover.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.maggio.library.standalone.R

import java.util.Locale
import java.util.UUID

class IssueViewHolder @JvmOverloads constructor(issueView: View, hideInfoArea: Boolean = false) : RecyclerView.ViewHolder(issueView) {

  private val titleView: TextView
  val imageView: ImageView
  private val loadingProgressView: FrameLayout
  private val progressBar: ProgressBar
  private val progressTitle: TextView
  /**
   * These are nullable because findViewById returns null when the inflated layout lacks these
   * views, and callers then skip them.
   */
  private val selectedOverlay: View?
  private val infoArea: View?

  var issueId: UUID? = null
    set(value) {
      // Setting null or the same id keeps the current state. The reset runs before the field
      // changes.
      if (value != null && value != field) {
        reset()
      }

      field = value
    }

  init {
    titleView = issueView.findViewById(R.id.m_name)
    imageView = issueView.findViewById(R.id.m_image)
    loadingProgressView = issueView.findViewById(R.id.m_issue_loading_progress)
    progressBar = issueView.findViewById(R.id.m_progress)
    progressTitle = issueView.findViewById(R.id.m_progress_text)
    selectedOverlay = issueView.findViewById(R.id.m_selected_issue_overlay)
    infoArea = issueView.findViewById(R.id.m_info_area)

    if (hideInfoArea && infoArea != null) {
      infoArea.visibility = View.GONE
    }
  }

  private fun reset() {
    loadingProgressView.visibility = View.GONE
    titleView.visibility = View.VISIBLE
    progressTitle.visibility = View.GONE
    // INVISIBLE rather than GONE keeps the bar's space in the layout.
    progressBar.visibility = View.INVISIBLE
    setSelected(false)
  }

  private fun showIndeterminateProgressBar() {
    loadingProgressView.visibility = View.GONE
    titleView.visibility = View.INVISIBLE
    progressBar.visibility = View.VISIBLE
    progressBar.isIndeterminate = true
    progressTitle.visibility = View.GONE
  }

  private fun updateDownloadProgress(progress: Int, title: String) {
    loadingProgressView.visibility = View.VISIBLE
    titleView.visibility = View.VISIBLE
    progressBar.visibility = View.INVISIBLE
    progressTitle.visibility = View.VISIBLE
    updateProgressView(progress, title)
  }

  private fun updateProgressView(progress: Int, title: String) {
    // Negative progress leaves the overlay and the text as they were.
    if (progress < 0) {
      return
    }

    val layoutParams = loadingProgressView.layoutParams
    // The overlay covers the part of the cover that is not yet downloaded
    val newWidth = imageView.width - (progress.toFloat() / 100 * imageView.width).toInt()
    // Example: a 300 px wide image at 40% gives 300 - 120 = 180 px of overlay. When the width is
    // unchanged, both the params and the text are left as they are.
    if (newWidth == layoutParams.width) {
      return
    }

    layoutParams.width = newWidth
    layoutParams.height = imageView.height

    loadingProgressView.layoutParams = layoutParams

    // This produces text such as "40% title", and Locale.US keeps the digits ASCII.
    progressTitle.text = String.format(Locale.US, "%d%% %s", progress, title)
  }

  fun setSelected(selected: Boolean) {
    selectedOverlay ?: return
    selectedOverlay.visibility = if (selected) View.VISIBLE else View.GONE
  }

  fun setTitle(title: String) {
    titleView.text = title
  }

  fun done() {
    reset()
  }

  /**
   * Both start and waiting show the same indeterminate state.
   */
  fun start() {
    showIndeterminateProgressBar()
  }

  fun updateDownloadingProgress(progress: Int, title: String) {
    updateDownloadProgress(progress, title)
  }

  fun waiting() {
    showIndeterminateProgressBar()
  }
}
