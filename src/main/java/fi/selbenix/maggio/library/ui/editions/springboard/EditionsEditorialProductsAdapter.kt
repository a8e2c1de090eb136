/*
 * Shows an editorial product as one header row followed by a grid of edition cells, and reports
 * which edition is tapped. Position 0 is bound from the content's title and title colour. Each
 * later position maps to editions[position - 1], together with that edition's active download
 * entry from the coordinator, if any. Edition holders share this adapter's mutable flow and emit
 * tapped editions into it, which observers read through editionTappedFlow. A collector started at
 * construction forwards download updates to the attached RecyclerView, so the attach and detach
 * callbacks must keep that reference current.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.standalone.databinding.SpringboardEditorialProductsHeaderBinding
import fi.selbenix.maggio.library.ui.editions.updateDownloadInformation
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionsEditorialProductsAdapter(
    context: Context,
    private val coverProvider: EditionCoverProvider,
    private val editorialProductsContent: EditorialProductsContent,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val scope: CoroutineScope,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), EditionTapSource {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Set only while the adapter is attached; download updates that arrive while it is null are
     * dropped.
     */
    private var recyclerView: RecyclerView? = null

    private val mutableEditionTappedFlow = MutableSharedFlow<Edition>()
    override val editionTappedFlow = mutableEditionTappedFlow.asSharedFlow()

    // One extra item for the header row
    override fun getItemCount(): Int = editorialProductsContent.editions.size + 1

    /**
     * With three editions, the item count is 4: position 0 gets the header type and positions 1 to
     * 3 get the edition type.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal
        } else {
            EditionsSpringboardFragmentViewType.EDITION.ordinal
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
    }

    /**
     * The viewType is looked up by index in values(), so it must be an ordinal returned by
     * getItemViewType.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val type =
            EditionsSpringboardFragmentViewType.values()[viewType]

        return when (type) {
            // getItemViewType here never returns PRODUCT, so this branch throws if it is ever
            // reached.
            EditionsSpringboardFragmentViewType.PRODUCT -> error("Latest edition should not be in a section")
            EditionsSpringboardFragmentViewType.EDITORIAL_HEADER -> HeaderViewHolder(
                SpringboardEditorialProductsHeaderBinding.inflate(
                    layoutInflater,
                    parent,
                    false
                )
            )
            EditionsSpringboardFragmentViewType.EDITION -> EditionViewHolder(
                MRecyclerGridItemIssueBinding.inflate(
                    layoutInflater,
                    parent,
                    false
                ), coverProvider, mutableEditionTappedFlow
            )
        }
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is HeaderViewHolder) {
            holder.bind(editorialProductsContent.title, editorialProductsContent.titleColor)
        } else if (holder is EditionViewHolder) {
            // Position 0 is the header, so editions start at 1
            val edition = editorialProductsContent.editions[position - 1]
            // The lookup is by edition id and gives null when the edition has no active download.
            val downloadInformation = downloadCoordinator.activeDownloads[edition.id]
            holder.bind(edition, downloadInformation)
        }
    }

    /**
     * Only edition holders carry per-item state to reset; header holders need nothing.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        if (holder is EditionViewHolder) {
            holder.recycle()
        }
        super.onViewRecycled(holder)
    }

    /**
     * This runs after the fields above are initialised, so recyclerView is already null when the
     * first update can arrive. The collection lives as long as the given scope, not as long as the
     * attachment.
     */
    init {
        downloadCoordinator.activeDownloadsFlow.onEach { activeDownloads ->
            val currentRecyclerView = recyclerView ?: return@onEach
            // Every active download is pushed on each emission, not only the one that changed; a
            // map with two entries means two updates per emission.
            for (information in activeDownloads.values) {
                updateDownloadInformation(currentRecyclerView, information)
            }
        }.launchIn(scope)
    }

    internal inner class HeaderViewHolder(
        private val binding: SpringboardEditorialProductsHeaderBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(title: String, titleColor: ColorGroup) {
            binding.title.text = title
            // The colour is resolved through the root view's context, so it follows the theme
            // currently in effect.
            binding.title.setTextColor(titleColor.colorForCurrentTheme(binding.root.context))
        }
    }
}
