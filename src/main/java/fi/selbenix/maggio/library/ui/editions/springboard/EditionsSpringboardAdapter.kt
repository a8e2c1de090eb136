/*
 * Shows a list of editions in same-layout cells, one per edition, and emits an edition's product
 * tag when its cover is tapped. Binding posts the cover load and the title setup to the cell's
 * root view, so that work runs later on the UI thread. Recycling cancels the pending cover load
 * and resets the image and the info area before the holder is reused.
 */
package fi.selbenix.maggio.library.ui.editions.springboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.maggio.library.model.SpringboardConfig
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

internal class EditionsSpringboardAdapter(
    context: Context,
    private val coverProvider: EditionCoverProvider,
    private val editions: List<Edition>,
    private val springboardConfig: SpringboardConfig
) : RecyclerView.Adapter<EditionsSpringboardAdapter.SpringboardItemHolder>() {
    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Has no replay or buffer, so a tap emitted while nothing is collecting is lost.
     */
    private val mutableProductTappedFlow = MutableSharedFlow<String>()
    val productTappedFlow = mutableProductTappedFlow.asSharedFlow()

    override fun onBindViewHolder(holder: SpringboardItemHolder, i: Int) {
        holder.bindEdition(editions[i])
    }

    override fun onViewRecycled(holder: SpringboardItemHolder) {
        super.onViewRecycled(holder)
        holder.recycle()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpringboardItemHolder {
        val binding = MRecyclerGridItemIssueBinding.inflate(layoutInflater, parent, false)
        return SpringboardItemHolder(binding)
    }

    override fun getItemCount(): Int = editions.size

    /**
     * All items share one view type, because every cell uses the same layout.
     */
    override fun getItemViewType(position: Int): Int = EditionsSpringboardFragmentViewType.PRODUCT.ordinal

    internal inner class SpringboardItemHolder(
        private val binding: MRecyclerGridItemIssueBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        /**
         * Handle for the cover load started in bindEdition, kept so recycle can cancel it.
         */
        private var loadCoverCancelable: Cancelable? = null

        fun bindEdition(edition: Edition) {
            binding.root.post {
                loadCoverCancelable = configureCover(edition, binding, coverProvider)

                // The config decides the caption: PRODUCT shows productName, TITLE shows the
                // edition title, and NONE hides the info area.
                when (springboardConfig.issueTitle) {
                    SpringboardConfig.IssueTitle.PRODUCT -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.productName
                    }
                    SpringboardConfig.IssueTitle.TITLE -> {
                        binding.mInfoArea.visibility = View.VISIBLE
                        binding.mName.text = edition.title
                    }
                    SpringboardConfig.IssueTitle.NONE -> binding.mInfoArea.visibility = View.GONE
                }

                // The info area may have appeared or disappeared, so the cell is asked to measure
                // again.
                binding.root.requestLayout()
            }

            binding.mImage.setOnClickListener {
                // emit is a suspending call and the click listener is not, so the emit is launched
                // in the main scope.
                Scopes.main.launch {
                    mutableProductTappedFlow.emit(edition.productTag)
                }
            }
        }

        fun recycle() {
            loadCoverCancelable?.cancel()
            binding.mImage.setImageBitmap(null)
            // Restores the default visibility so a hidden info area is not carried into the next
            // bind.
            binding.mInfoArea.visibility = View.VISIBLE
        }
    }
}
