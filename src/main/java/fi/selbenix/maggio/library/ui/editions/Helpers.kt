/*
 * Helpers for edition grid cells: they size a cover to the cell's width, follow the edition's
 * cover aspect ratio, and load a bitmap at exactly that size. They also push download updates to
 * the matching visible view holder and draw download progress as an overlay that shrinks. The
 * functions share no state. The cover functions read `binding.root.width`, so they only give a
 * real size after the cell has been laid out; before that the width is 0 and the requested size is
 * 0 by 0.
 */
package fi.selbenix.maggio.library.ui.editions

import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionDownloadState
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder

/**
 * Gives the image and the selection overlay the same size so the overlay covers the cover exactly.
 * The bitmap callback sets the image later, and the returned Cancelable lets the caller stop that
 * load.
 */
fun configureCover(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverProvider: EditionCoverProvider,
): Cancelable {
    val image = binding.mImage
    val containerWidth = binding.root.width
    // Integer math that multiplies before dividing: a 300 px cell and a 600x900 cover give
    // 300*900/600 = 450 px.
    val imageHeight = containerWidth * edition.coverSize.height / edition.coverSize.width
    image.layoutParams = FrameLayout.LayoutParams(containerWidth, imageHeight)
    binding.mSelectedIssueOverlay.layoutParams = FrameLayout.LayoutParams(containerWidth, imageHeight)

    return coverProvider.coverBitmapForEdition(edition, IntSize(containerWidth, imageHeight)) { bitmap, _ ->
        image.setImageBitmap(bitmap)
    }
}

/**
 * Requests the bitmap at the same computed size as configureCover but leaves the existing layout
 * params of the image and overlay untouched.
 */
fun configureCoverWithoutResizing(
    edition: Edition,
    binding: MRecyclerGridItemIssueBinding,
    coverProvider: EditionCoverProvider,
): Cancelable {
    val image = binding.mImage
    val containerWidth = binding.root.width
    val imageHeight = containerWidth * edition.coverSize.height / edition.coverSize.width

    return coverProvider.coverBitmapForEdition(edition, IntSize(containerWidth, imageHeight)) { bitmap, _ ->
        image.setImageBitmap(bitmap)
    }
}

fun updateDownloadInformation(recyclerView: RecyclerView, info: EditionDownloadInformation) {
    // With any layout manager other than GridLayoutManager, nothing is updated.
    val layoutManager: GridLayoutManager? = recyclerView.layoutManager as? GridLayoutManager
    layoutManager ?: return

    // Only holders in the visible range are checked, and the loop stops at the first one whose
    // edition id matches.
    for (i in layoutManager.findFirstVisibleItemPosition()..layoutManager.findLastVisibleItemPosition()) {
        val holder = (recyclerView.findViewHolderForAdapterPosition(i) as? EditionViewHolder)
        if (holder?.edition?.id == info.edition.id) {
            holder.updateDownloadInformation(info)
            break
        }
    }
}

fun updateDownloadProgressView(
    cover: View,
    loadingProgressView: View,
    downloadInformation: EditionDownloadInformation
) {
    // The overlay is shown only while the state is DOWNLOADING; every other state hides it.
    loadingProgressView.visibility =
        if (downloadInformation.state == EditionDownloadState.DOWNLOADING) {
            View.VISIBLE
        } else {
            View.GONE
        }

    val progress = downloadInformation.progress.let { if (it < 0f) 0f else it }
    val params = loadingProgressView.layoutParams
    // The overlay covers the part not yet downloaded: a 200 px cover at progress 0.25 gives 200 -
    // 50 = 150 px. Negative progress is clamped to 0, so the overlay covers the full width.
    val newWidth = cover.width - (cover.width * progress).toInt()

    // A layout is requested only when the width actually changes, which avoids a layout pass on
    // progress ticks that don't move a pixel.
    if (newWidth != params.width) {
        params.width = newWidth
        params.height = cover.height
        loadingProgressView.requestLayout()
    }
}
