/*
 * Drives a grid RecyclerView of springboard content. On construction it installs a grid layout
 * manager whose span sizes depend on each item's view type, then starts collecting a content
 * provider's flow. Each emitted content replaces the list with a fresh ConcatAdapter holding a
 * springboard adapter, followed by an editorial products adapter when editorial content is
 * present. Tap flows from those adapters are collected in the shared scope: product taps switch
 * library tabs and edition taps go to the tap handler. The adapter field is shared by the span
 * lookup, content updates and configuration changes.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.GridLayoutManager
import fi.selbenix.common.rx.valueResult
import fi.selbenix.maggio.library.Provider
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.FragmentEditionsSpringboardBinding
import fi.selbenix.maggio.library.ui.SpringboardTab
import fi.selbenix.maggio.library.ui.editions.product.SpringboardGridLayoutManager
import fi.selbenix.maggio.library.ui.editions.product.SpringboardMarginDecoration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

internal class EditionsSpringboardController(
    private val context: Context,
    private val springboardConfig: SpringboardConfig,
    private val springboardTabs: List<SpringboardTab>,
    private val editionsStandalone: EditionsStandalone,
    private val binding: FragmentEditionsSpringboardBinding,
    private val scope: CoroutineScope
) {
    private var contentProvider: EditionsSpringboardContentProvider? = null
    /**
     * Latest ConcatAdapter, replaced on every content update. It starts as the empty one built in
     * setupRecyclerView, which is never attached to the view.
     */
    private var adapter: ConcatAdapter? = null

    /**
     * The layout manager must be in place before collection starts, so every adapter attached by
     * updateContent lands in the configured grid.
     */
    init {
        setupRecyclerView()
        setupDataSource()
    }

    private fun setupDataSource() {
        contentProvider = EditionsSpringboardContentProvider(
            productTags = springboardConfig.productTags,
            editorialProductsConfig = springboardConfig.editorialProductsConfig,
            editionsStandalone = editionsStandalone,
            scope = scope
        ).apply {
            // Every emission rebuilds all adapters; collection lasts as long as scope.
            contentFlow.onEach {
                updateContent(it)
            }.launchIn(scope)
        }
    }

    private fun setupRecyclerView() {
        // View types are shared between the concatenated adapters so that span sizes can be resolved by view type.
        adapter = ConcatAdapter(
            ConcatAdapter.Config.Builder()
                .setIsolateViewTypes(false)
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS)
                .build()
        )
        binding.recyclerView.apply {
            val gridLayoutManager = SpringboardGridLayoutManager(this@EditionsSpringboardController.context, springboardConfig)
            gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                @Suppress("ReturnCount")
                override fun getSpanSize(position: Int): Int {
                    // Returns one span while there is no adapter or it has no child adapters, as
                    // with the empty initial ConcatAdapter.
                    val adapter = this@EditionsSpringboardController.adapter ?: return 1
                    if (adapter.adapters.isEmpty()) {
                        return 1
                    }
                    // Because view types are not isolated, this is the child adapter's own type,
                    // compared with EditionsSpringboardFragmentViewType ordinals. With spanCount
                    // 3, a header fills all 3 spans while products and editions take 1 each, three
                    // to a row; any other type throws IllegalStateException.
                    val viewType = adapter.getItemViewType(position)
                    // when editorial header is about to be shown its spanSize is the span count of the layout
                    // manager so that the whole row is used
                    return when (viewType) {
                        EditionsSpringboardFragmentViewType.EDITORIAL_HEADER.ordinal ->
                            gridLayoutManager.spanCount

                        EditionsSpringboardFragmentViewType.PRODUCT.ordinal,
                        EditionsSpringboardFragmentViewType.EDITION.ordinal ->
                            1

                        else -> error("Unknown view type")
                    }
                }
            }
            gridLayoutManager.orientation = GridLayoutManager.VERTICAL
            layoutManager = gridLayoutManager
            addItemDecoration(SpringboardMarginDecoration(gridLayoutManager))
        }
    }

    /**
     * Does nothing when the library controller result is absent or failed.
     */
    private suspend fun showTab(identifier: String) {
        Provider.libraryControllerProvider.single.valueResult().getOrNull()?.showTab(identifier)
    }

    private fun updateContent(content: SpringboardContent) {
        val springboardAdapter = EditionsSpringboardAdapter(
            context = context,
            coverProvider = editionsStandalone.editions.editionCoverProvider,
            editions = content.editions,
            springboardConfig = springboardConfig
        ).also {
            it.productTappedFlow.onEach {
                // The first tab whose productTags contain the tapped value wins; with no match the
                // tap is ignored.
                val tab = springboardTabs.find { tab -> it in tab.productTags }
                if (tab != null) {
                    showTab(tab.identifier)
                }
            }.launchIn(scope)
        }
        // Springboard items come first and editorial items after; without editorial content only
        // the springboard adapter is used.
        val adapters = content.editorialProductsContent?.let {
            EditionsEditorialProductsAdapter(
                context = context,
                coverProvider = editionsStandalone.editions.editionCoverProvider,
                editorialProductsContent = it,
                downloadCoordinator = editionsStandalone.downloadCoordinator,
                scope = scope
            ).also { editorialProductsAdapter ->
                editorialProductsAdapter.editionTappedFlow.onEach { edition ->
                    editionsStandalone.editionTapHandler.handleTap(edition)
                }.launchIn(scope)
            }.let { nonNullAdapter ->
                listOf(springboardAdapter, nonNullAdapter)
            }
        } ?: listOf(springboardAdapter)
        // Same config as the initial adapter, so view types stay shared and the span lookup keeps
        // resolving them.
        adapter = ConcatAdapter(
            ConcatAdapter.Config.Builder()
                .setIsolateViewTypes(false)
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.NO_STABLE_IDS)
                .build(),
            adapters
        )
        binding.recyclerView.adapter = adapter
    }

    /**
     * Called by the fragment on configuration change: saves the first visible position, reattaches
     * the current adapter and scrolls back to that position.
     */
    @Suppress("UNUSED")
    fun onConfigurationChanged() {
        val recyclerView = binding.recyclerView
        // Falls back to 0 only when there is no grid layout manager; with no visible item the call
        // returns -1.
        val scrollPosition = (recyclerView.layoutManager as? GridLayoutManager)?.findFirstVisibleItemPosition()
            ?: 0
        // adapter needs to be reset so view types are properly laid out
        recyclerView.adapter = adapter
        recyclerView.layoutManager?.scrollToPosition(scrollPosition)
    }
}
