/*
 * Drives the downloaded-editions screen: a content provider emits the current list of editions,
 * and each list is pushed into both the grid adapter and a deletion coordinator, then the empty
 * message or the grid is shown. Grid taps toggle selection while the coordinator is in edit mode
 * and otherwise go to the standalone's tap handler. A delete toolbar forwards its mode, select-all
 * and delete actions to the coordinator, and its state is refreshed whenever either the list or
 * the selection changes. All collectors run in the supplied lifecycle scope, and loading is
 * launched as the last step of setup.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import android.content.Context
import android.view.View
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.Edition
import fi.selbenix.editions.internal.util.LocaleContext
import fi.selbenix.maggio.library.editions.EditionsStandalone
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.FragmentDownloadedEditionsBinding
import fi.selbenix.maggio.library.ui.DeleteItemsToolbar
import fi.selbenix.maggio.library.ui.editions.product.DownloadedEditionsFragmentMarginDecoration
import fi.selbenix.maggio.library.ui.editions.product.EditionsGridLayoutManager
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class DownloadedEditionsController(
    private val context: Context,
    private val binding: FragmentDownloadedEditionsBinding,
    private val editionsStandalone: EditionsStandalone,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val localeContext: LocaleContext,
) {

    /**
     * Null until setup builds it from the root view, so updates from collectors started earlier in
     * setup are skipped instead of failing.
     */
    private var deleteToolbar: DeleteItemsToolbar? = null

    init {
        // Running setup from the constructor means creating the controller immediately binds the
        // views and starts every collector.
        setup()
    }

    private fun setup() {
        val emptyMessage = localeContext.getString(R.string.ui_no_downloads_message)
        binding.empty.text = emptyMessage

        val recyclerView = binding.recyclerView
        val deletionCoordinator = DeletionCoordinator(editionsStandalone.editionsDeleter, lifecycleScope)
        val adapter = DownloadedEditionsAdapter(
            context = context,
            coverProvider = editionsStandalone.editions.editionCoverProvider,
            downloadCoordinator = editionsStandalone.downloadCoordinator,
            scope = lifecycleScope,
            localeContext = localeContext,
        )
        val downloadedEditionsFragmentContentProvider = DownloadedEditionsFragmentContentProvider(
            editionsStandalone,
            downloadCoordinator = editionsStandalone.downloadCoordinator,
            editionsDeleter = editionsStandalone.editionsDeleter,
            scope = lifecycleScope,
        )

        downloadedEditionsFragmentContentProvider
            .contentFlow
            .onEach { editions ->
                deletionCoordinator.allEditions = editions

                adapter.editions = editions
                // The toolbar is refreshed on list changes too, passing whether any edition is
                // currently selected.
                updateDeletionUI(deletionCoordinator.selectedEditions.isNotEmpty())
                updateView(editions)
            }
            .launchIn(lifecycleScope)

        // Each new selection set is mirrored into the adapter and re-evaluates the toolbar state.
        deletionCoordinator.selectedEditionsFlow.onEach {
            adapter.selectedEditions = it
            updateDeletionUI(deletionCoordinator.selectedEditions.isNotEmpty())
        }.launchIn(lifecycleScope)

        val gridLayoutManager = EditionsGridLayoutManager(context)
        // Span size of each grid cell is decided by the adapter's content
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Reads the span count at call time, so the adapter always sizes items against the
                // layout manager's current column count.
                return adapter.getSpanSize(position, gridLayoutManager.spanCount)
            }
        }
        gridLayoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.adapter = adapter
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.addItemDecoration(DownloadedEditionsFragmentMarginDecoration(gridLayoutManager))
        // The branch is chosen per tap, so entering or leaving edit mode changes tap behaviour
        // without re-subscribing.
        adapter.editionTappedFlow.onEach { item ->
            if (deletionCoordinator.isInEditMode) {
                deletionCoordinator.toggleEditionSelection(item)
            } else {
                editionsStandalone.editionTapHandler.handleTap(item)
            }
        }.launchIn(lifecycleScope)

        binding.root.apply {
            deleteToolbar = DeleteItemsToolbar(
                findViewById(R.id.m_delete_items_toolbar),
                findViewById(R.id.m_toolbar_delete_items_edit_inactive),
                findViewById(R.id.m_toolbar_delete_items_edit_active),
                localeContext.getString(R.string.ui_delete_issues),
                object : DeleteItemsToolbar.Listener {
                    override fun onItemDeletionModeActivated() {
                        deletionCoordinator.enableEditMode()
                    }

                    override fun onDone() {
                        deletionCoordinator.disableEditMode()
                    }

                    override fun onDeleteButton() {
                        deletionCoordinator.deleteSelectedEditions()
                    }

                    override fun onSelectButton() {
                        deletionCoordinator.toggleSelectAllEditions()
                    }

                    override fun viewContainsItems(): Boolean {
                        return deletionCoordinator.allEditions.isNotEmpty()
                    }
                },
            )
        }

        // Loading runs in its own coroutine, so setup returns before any content arrives; the
        // empty-message text is already set for that case.
        lifecycleScope.launch {
            downloadedEditionsFragmentContentProvider.load()
        }
    }

    @VisibleForTesting
    internal fun updateView(editions: List<Edition>) {
        // An empty list shows only the message and hides the grid; any non-empty list does the
        // reverse.
        if (editions.isEmpty()) {
            binding.empty.visibility = View.VISIBLE
            binding.recyclerView.visibility = View.GONE
        } else {
            binding.empty.visibility = View.GONE
            binding.recyclerView.visibility = View.VISIBLE
        }
    }

    @VisibleForTesting
    internal fun updateDeletionUI(isInEditMode: Boolean) {
        // Does nothing while the toolbar has not been created yet.
        deleteToolbar?.update(isInEditMode)
    }

}
