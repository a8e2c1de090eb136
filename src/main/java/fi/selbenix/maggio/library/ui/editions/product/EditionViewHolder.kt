/*
 * Binds one edition tile in a grid. It records the bound edition, posts the cover load, title and
 * download-progress update to the root view, and sends image taps into a shared flow on the main
 * scope. Because the posted block compares its edition with the current one, any rebind or recycle
 * before it runs makes it skip its work. `recycle` clears that state and cancels any cover load
 * still in progress.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.Scopes
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.configureCover
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch

public class EditionViewHolder(
    private val binding: MRecyclerGridItemIssueBinding,
    private val coverProvider: EditionCoverProvider,
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition>,
) : RecyclerView.ViewHolder(binding.root) {

    /**
     * Acts as an identity marker for the posted block, and is null once recycled.
     */
    public var edition: Edition? = null

    /**
     * Handle for the cover load in progress; it is cancelled before a new load starts and on
     * recycle.
     */
    private var loadCoverCancelable: Cancelable? = null

    public fun bind(
        edition: Edition,
        information: EditionDownloadInformation?,
    ) {
        this.edition = edition

        binding.root.post {
            // The reference check drops stale work if the holder was rebound to another edition,
            // or recycled to null, before the post ran.
            if (this.edition !== edition) return@post
            loadCoverCancelable?.cancel()
            loadCoverCancelable = configureCover(edition, binding, coverProvider)

            binding.mName.text = edition.title
            binding.root.requestLayout()

            information?.let { updateDownloadInformation(it) }
        }

        // Replaced on every bind, so a tap always emits the edition captured by the latest bind.
        binding.mImage.setOnClickListener {
            // `emit` suspends until subscribers take the value, so it is launched rather than run
            // inside the click callback.
            Scopes.main.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }
    }

    public fun recycle() {
        edition = null

        loadCoverCancelable?.cancel()

        // Clears the image and hides the progress view so that a reused view shows nothing of its
        // previous edition.
        binding.mImage.setImageBitmap(null)
        binding.mIssueLoadingProgress.visibility = View.GONE
    }

    public fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        updateDownloadProgressView(binding.mImage, binding.mIssueLoadingProgress, downloadInformation)
    }
}
