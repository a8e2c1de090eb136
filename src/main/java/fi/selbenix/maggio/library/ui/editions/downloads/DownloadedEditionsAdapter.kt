/*
 * Shows downloaded editions in a RecyclerView grid: adapter position 0 is a full-width header, and
 * each later position p holds editions[p - 1]. Edition cells get a cover, a title, a selection
 * overlay from selectedEditions and, when a download is active, progress. Cover and title binding
 * is posted to the cell's view and skipped if the holder was rebound or recycled in the meantime.
 * Progress comes from a flow collected in scope and is applied only while the adapter is attached,
 * and cover taps are emitted on editionTappedFlow.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

class DownloadedEditionsAdapter(
    context: Context,
    private val coverProvider: EditionCoverProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
    private val localeContext: LocaleContext,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater = LayoutInflater.from(context)
    /**
     * Set only between onAttachedToRecyclerView and onDetachedFromRecyclerView; while it is null,
     * selection and progress updates are skipped.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Created with default arguments, so it has no replay, and a tap emitted while nothing
     * collects is lost.
     */
    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    /**
     * Replacing the set repaints only the overlays of visible cells; off-screen cells read the new
     * set in onBindViewHolder.
     */
    var selectedEditions: Set<Edition> = setOf()
        set(value) {
            field = value
            updateVisibleCells()
        }

    var editions: List<Edition> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    inner class EditionViewHolder(private val binding: MRecyclerGridItemIssueBinding) :
        RecyclerView.ViewHolder(binding.root) {

        /**
         * Null after recycle, which tells a still-pending posted bind to do nothing.
         */
        var edition: Edition? = null
        /**
         * Kept so a rebind or recycle can cancel the load before an earlier edition's cover lands
         * in this cell.
         */
        private var loadCoverCancelable: Cancelable? = null

        private fun updateDownloadInformation(information: EditionDownloadInformation) {
            updateDownloadProgressView(
                binding.mImage,
                binding.mIssueLoadingProgress,
                information,
            )
        }

        /**
         * Selection and the click listener apply at once, but cover, title and progress wait for
         * the posted block. For example, if the holder is bound to A and then to B before the post
         * runs, the A block sees B and does nothing.
         */
        fun bind(edition: Edition, information: EditionDownloadInformation?, selected: Boolean) {
            this.edition = edition
            binding.root.post { if (this.edition === edition) bindViews(edition, information) }
            // Replaced on every bind, so a reused holder reports only the edition it currently
            // shows.
            binding.mImage.setOnClickListener {
                Scopes.main.launch {
                    mutableEditionTappedFlow.emit(edition)
                }
            }
            updateSelectedOverlay(selected)
        }

        fun bindViews(edition: Edition, information: EditionDownloadInformation?) {
            // Cancelling first keeps two loads from racing for the same image view.
            loadCoverCancelable?.cancel()
            loadCoverCancelable = configureCover(edition, binding, coverProvider)
            binding.mName.setText(edition.title)
            binding.root.requestLayout()

            // Null means the edition had no active download when it was bound, so the progress
            // views are left untouched.
            if (information != null) {
                updateDownloadInformation(information)
            }
        }

        /**
         * Clearing edition turns any pending posted bind into a no-op, and clearing the bitmap
         * keeps the old cover off a reused cell.
         */
        fun recycle() {
            edition = null
            loadCoverCancelable?.cancel()
            binding.mImage.setImageBitmap(null)
        }

        fun updateSelectedOverlay(selected: Boolean) {
            binding.mSelectedIssueOverlay.visibility = if (selected) View.VISIBLE else View.GONE
        }
    }

    /**
     * Its content is fixed at creation, so onBindViewHolder does nothing for it.
     */
    inner class HeaderViewHolder(private val binding: MEditionsSectionHeaderBinding) :
        RecyclerView.ViewHolder(binding.root) {
        init {
            binding.mSectionTitle.text = localeContext.getString(R.string.ui_tab_title_downloads)
            binding.mSectionIndicator.isVisible = false
        }
    }

    init {
        // Runs for as long as scope lives. Each emission is applied to every active download, and
        // emissions that arrive while the adapter is detached are dropped, not queued.
        downloadCoordinator.activeDownloadsFlow.onEach { activeDownloads ->
            val recyclerView = recyclerView ?: return@onEach
            activeDownloads.values.forEach { information ->
                updateDownloadInformation(recyclerView, information)
            }
        }.launchIn(scope)
    }

    /**
     * Without a GridLayoutManager nothing is updated, and the header holder fails the cast and is
     * skipped.
     */
    private fun updateVisibleCells() {
        val recyclerView = this.recyclerView ?: return
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return
        val firstVisible = layoutManager.findFirstVisibleItemPosition()
        val lastVisible = layoutManager.findLastVisibleItemPosition()

        for (position in firstVisible..lastVisible) {
            (recyclerView.findViewHolderForAdapterPosition(position) as? EditionViewHolder)?.let {
                // A holder without an edition, such as a recycled one, is shown as unselected.
                it.updateSelectedOverlay(selected = it.edition?.let { selectedEditions.contains(it) } ?: false)
            }
        }
    }

    /**
     * The ordinal is turned back into the enum by values()[viewType] in onCreateViewHolder, so
     * both methods depend on the enum's declaration order.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            DownloadedEditionsFragmentViewType.HEADER.ordinal
        } else {
            DownloadedEditionsFragmentViewType.EDITION.ordinal
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder {
        return when (DownloadedEditionsFragmentViewType.values()[viewType]) {
            DownloadedEditionsFragmentViewType.HEADER -> {
                HeaderViewHolder(
                    binding = MEditionsSectionHeaderBinding.inflate(
                        layoutInflater,
                        parent,
                        false,
                    ),
                )
            }
            DownloadedEditionsFragmentViewType.EDITION -> {
                EditionViewHolder(
                    binding = MRecyclerGridItemIssueBinding.inflate(
                        layoutInflater,
                        parent,
                        false,
                    ),
                )
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is EditionViewHolder) {
            // -1 because of the header item is at the first position
            val edition = editions[position - 1]
            // Editions without an active download get null here.
            val downloadInfo = downloadCoordinator.activeDownloads[edition.id]
            holder.bind(edition, downloadInfo, selectedEditions.contains(edition))
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    /**
     * The extra item is the header, so an empty list still shows the header row.
     */
    override fun getItemCount() = editions.size + 1

    /**
     * The header spans the whole row, each edition one column.
     */
    fun getSpanSize(position: Int, spanCount: Int): Int =
        if (getItemViewType(position) == DownloadedEditionsFragmentViewType.HEADER.ordinal) spanCount else 1
}
