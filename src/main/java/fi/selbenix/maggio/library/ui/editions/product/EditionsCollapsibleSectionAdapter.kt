/*
 * Drives one collapsible section of editions. Position 0 is always the header, and positions 1 to
 * n show the section's editions only while it is expanded. Tapping the header toggles the state
 * and reports inserted or removed ranges. Active downloads from the coordinator are collected in
 * the given scope and pushed to the attached RecyclerView. Every edition holder shares one tap
 * flow, which the adapter exposes as `editionTappedFlow`.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MEditionsSectionHeaderBinding
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

public class EditionsCollapsibleSectionAdapter(
    context: Context,
    private val coverProvider: EditionCoverProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,

    private val sectionModel: EditionsSection,
    private var isCollapsed: Boolean = true,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {

    /**
     * Set on attach and cleared on detach; download updates are skipped while it is null.
     */
    private var recyclerView: RecyclerView? = null

    private val layoutInflater = LayoutInflater.from(context)

    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    init {
        // Starts collecting at construction and runs for the scope's lifetime; emissions that
        // arrive before attach or while collapsed are ignored.
        downloadCoordinator.activeDownloadsFlow.onEach { downloads ->
            val recyclerView = recyclerView ?: return@onEach
            if (isCollapsed) return@onEach // No need to update because everything is collapsed

            // Each entry in the map of active downloads is passed along with the attached
            // RecyclerView.
            downloads.values.forEach { updateDownloadInformation(recyclerView, it) }
        }.launchIn(scope)
    }

    /**
     * Flips the state and then notifies using the new value. With 5 editions, collapsing removes
     * positions 1 to 5 and the count goes from 6 to 1; expanding inserts them again.
     */
    private fun toggle() {
        isCollapsed = !isCollapsed

        if (isCollapsed) {
            notifyItemRangeRemoved(1, sectionModel.editions.size)
        } else {
            notifyItemRangeInserted(1, sectionModel.editions.size)
        }

        // Rebinds the header so its indicator rotation matches the new state.
        notifyItemChanged(0) // To rotate arrow
    }

    public fun expand() {
        // Does nothing when already expanded, so the range is never inserted twice.
        if (!isCollapsed) return
        isCollapsed = false

        notifyItemRangeInserted(1, sectionModel.editions.size)
    }

    /**
     * Collapsed gives 1; expanded with 3 editions gives 4.
     */
    override fun getItemCount(): Int {
        if (isCollapsed) return 1
        return 1 + sectionModel.editions.size
    }

    /**
     * The type depends only on position, so this adapter never produces LATEST_EDITION.
     */
    override fun getItemViewType(position: Int): Int = if (position == 0) {
        EditionsProductFragmentViewType.HEADER.ordinal
    } else {
        EditionsProductFragmentViewType.EDITION.ordinal
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is HeaderViewHolder -> {
                holder.bind(sectionModel.title, isCollapsed)
                // The listener is set again on each bind and always calls `toggle`.
                holder.itemView.setOnClickListener { toggle() }
            }
            is EditionViewHolder -> {
                // Subtracts 1 for the header: position 1 maps to `editions[0]`.
                val edition = sectionModel.editions[position - 1]
                // Null when the edition has no active download, and then the holder skips the
                // progress update.
                val information = downloadCoordinator.activeDownloads[edition.id]
                holder.bind(edition, information)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        when (EditionsProductFragmentViewType.values()[viewType]) {
            EditionsProductFragmentViewType.LATEST_EDITION -> error("Latest edition should not be in a section")
            EditionsProductFragmentViewType.HEADER -> {
                val binding = MEditionsSectionHeaderBinding.inflate(layoutInflater, parent, false)
                HeaderViewHolder(binding)
            }
            EditionsProductFragmentViewType.EDITION -> {
                val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
                EditionViewHolder(binding, coverProvider, mutableEditionTappedFlow)
            }
        }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            // The holder clears its image and cancels its cover load before the default recycling
            // runs.
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    public inner class HeaderViewHolder(
        private val binding: MEditionsSectionHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        public fun bind(title: String, collapsed: Boolean) {
            binding.mSectionTitle.text = title
            // Collapsed shows rotation 0°, expanded shows 90°.
            binding.mSectionIndicator.rotation = if (collapsed) 0f else 90f
        }
    }
}
