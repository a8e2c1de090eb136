/*
 * Shows a product's editions in a grid and keeps the grid in sync with a content flow. Each model
 * the content provider emits rebuilds a ConcatAdapter: a latest-edition adapter first, then one
 * collapsible adapter per section. Taps from all of these adapters are merged and passed to the
 * tap handler. A custom span lookup makes latest-edition and header rows full width and gives
 * edition cells one column each. scrollToId relies on the model and adapter stored by the most
 * recent update.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.content.Context
import android.view.View

import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager

import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.databinding.MFragmentEditionsProductBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration

import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.onEach

import java.util.UUID

internal class EditionsProductController(
    private val context: Context,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val productTags: List<String>,
    private val localeContext: LocaleContext,
    private val binding: MFragmentEditionsProductBinding,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?
) {

    private var contentProvider: EditionsProductFragmentContentProvider? = null
    /**
     * Last model passed to updateContent; it is null until the first emission and whenever the
     * flow emits null, and scrollToId does nothing while it is null.
     */
    private var model: EditionsProductModel? = null
    /**
     * Supplies the latest-edition adapter's button label through the lambda passed in
     * updateContent.
     */
    private val downloadReadButtonTitleProvider = DownloadReadButtonTitleProvider(
        localeContext,
        editionsStandalone.editions.downloadedEditionsProvider
    )

    /**
     * Replaced on every update; the span lookup and the orientation listener read this field, so
     * they always see the newest adapter.
     */
    private var adapter: ConcatAdapter? = null

    init {
        // The layout manager and decoration are attached before the content flow starts, so they
        // are in place before any update assigns a new adapter.
        setupRecyclerView()
        setupDataSource()
    }

    private fun setupDataSource() {
        val contentProvider = EditionsProductFragmentContentProvider(
            productTags,
            editionsStandalone,
            lifecycleScope,
            localeContext
        ).also { this.contentProvider = it }
        // Every emission, including null, goes to updateContent, and collection is bound to
        // lifecycleScope.
        contentProvider.contentFlow
            .onEach(::updateContent)
            .launchIn(lifecycleScope)
    }

    private fun setupRecyclerView() {
        // With isolated view types off, the outer adapter reports the child adapters' own view
        // type values, which the span lookup compares against enum ordinals.
        val adapter = ConcatAdapter(
            ConcatAdapter.Config.Builder()
                .setIsolateViewTypes(false)
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS)
                .build()
        ).also {
            binding.mRecyclerView.adapter = it
            this.adapter = it
        }

        val layoutManager = EditionsGridLayoutManager(context).apply {
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    // Until at least one child adapter exists, every position takes a single
                    // column.
                    val adapter = this@EditionsProductController.adapter ?: return 1
                    if (adapter.adapters.isEmpty()) return 1

                    // With a span count of 3, the latest-edition row and each header fill all 3
                    // columns, while editions sit three to a row; any other type throws.
                    return when (adapter.getItemViewType(position)) {
                        EditionsProductFragmentViewType.LATEST_EDITION.ordinal -> spanCount
                        EditionsProductFragmentViewType.HEADER.ordinal -> spanCount
                        EditionsProductFragmentViewType.EDITION.ordinal -> 1
                        else -> error("Unknown view type")
                    }
                }
            }
            orientation = GridLayoutManager.VERTICAL
        }

        binding.mRecyclerView.apply {
            this.layoutManager = layoutManager
            addItemDecoration(EditionsProductFragmentMarginDecoration(layoutManager))

            addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                private var orientation = Orientation.UNKNOWN
                override fun onLayoutChange(
                    view: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    // Orientation comes from the view's own bounds, and a square counts as
                    // landscape; the first layout only records the value.
                    val currentOrientation = if ((right - left) >= (bottom - top)) Orientation.LANDSCAPE else Orientation.PORTRAIT
                    if (orientation == Orientation.UNKNOWN) {
                        orientation = currentOrientation
                        return
                    }

                    if (orientation != currentOrientation) {
                        orientation = currentOrientation
                        // Posted so it runs after the current layout pass; it reads the first
                        // visible position, reattaches the same adapter, then scrolls back to that
                        // position.
                        post {
                            val lastPosition = (binding.mRecyclerView.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition() ?: 0
                            binding.mRecyclerView.adapter = this@EditionsProductController.adapter
                            binding.mRecyclerView.layoutManager?.scrollToPosition(lastPosition)
                        }
                    }
                }
            })
        }
    }

    private fun updateContent(model: EditionsProductModel?) {
        this.model = model

        // When the model is non-null the list always holds at least the latest-edition adapter, so
        // the list is empty only when the model is null.
        val adapters = if (model != null) {
            val uiConfiguration = uiConfiguration
            val libraryEditionsDisplayConfig = libraryEditionsDisplayConfig

            val latestEditionAdapter = LatestEditionAdapter(
                context,
                model.latestEdition,
                editionsStandalone.editions.editionCoverProvider,
                editionsStandalone.downloadCoordinator,
                editionsStandalone.editionsDeleter,
                lifecycleScope,
                uiConfiguration,
                libraryEditionsDisplayConfig
            ) {
                // The title is looked up each time the adapter invokes the lambda, not once when
                // the adapter is built.
                downloadReadButtonTitleProvider.buttonTitleForProduct(model.latestEdition)
            }
            // Sections at index 2 and above receive true as the last argument, and the first two
            // receive false.
            listOf(latestEditionAdapter) + model.sections.mapIndexed { index, section ->
                EditionsCollapsibleSectionAdapter(
                    context,
                    editionsStandalone.editions.editionCoverProvider,
                    editionsStandalone.downloadCoordinator,
                    lifecycleScope,
                    section,
                    index >= 2
                )
            }
        } else emptyList()

        if (adapters.isEmpty()) {
            binding.mRecyclerView.visibility = View.GONE
            binding.mEmpty.visibility = View.VISIBLE
        } else {
            binding.mRecyclerView.visibility = View.VISIBLE
            binding.mEmpty.visibility = View.GONE
        }

        // Every child adapter must implement EditionTapSource, or this cast throws.
        val adaptersFlow = adapters.map { (it as EditionTapSource).editionTappedFlow }
        adaptersFlow.merge()
            .onEach(editionsStandalone.editionTapHandler::handleTap)
            .launchIn(lifecycleScope)

        // Uses the same config as the initial adapter, so view types keep matching the span
        // lookup.
        adapter = ConcatAdapter(
            ConcatAdapter.Config.Builder()
                .setIsolateViewTypes(false)
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS)
                .build(),
            adapters
        ).also {
            binding.mRecyclerView.adapter = it
            adapter = it
        }
    }

    fun scrollToId(uuid: String) {
        // A malformed string makes UUID.fromString throw.
        val editionId = UUID.fromString(uuid)
        val model = model ?: return

        val innerAdapterPosition = if (model.latestEdition.id == editionId)
            0
        else {
            val currentAdapter = adapter ?: return
            val currentAdapters = currentAdapter.adapters ?: return
            // Starts at 1 to account for the latest edition, which occupies position 0.
            var previousSectionsEditionsCount = 1
            var position = 0
            for ((index, section) in model.sections.withIndex()) {
                val indexInSection = section.editions.indexOfFirst { it.id == editionId }
                // For example, if the target is the edition at index 2 of the first section, it
                // sits at 1 + 1 + 2 = 4, after the latest edition at 0 and the header at 1.
                if (indexInSection != -1) {
                    // the section header takes one position before its editions
                    position = previousSectionsEditionsCount + 1 + indexInSection

                    // this expands the collapsable adapter, if needed
                    (adapter?.adapters?.get(index + 1) as? EditionsCollapsibleSectionAdapter)?.expand()
                    break
                }
                // Adds each skipped section's current itemCount, header included, so a collapsed
                // section counts only the items it currently shows; section i maps to child
                // adapter i + 1.
                previousSectionsEditionsCount += currentAdapters[index + 1].itemCount
            }
            // If no section contains the id, the position stays 0 and the list snaps to the top.
            position
        }

        // Defaults to snapping the target item to the start of the list.
        binding.mRecyclerView.smoothSnapToPosition(innerAdapterPosition)
    }
}
