package fi.selbenix.maggio.library.ui.editions.latesteditions

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.app.ActivityCompat
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.standalone.databinding.MRecyclerGridItemIssueBinding
import fi.selbenix.maggio.library.ui.displayResolution
import fi.selbenix.maggio.library.ui.displaySize
import fi.selbenix.maggio.library.ui.editions.configureCoverWithoutResizing
import fi.selbenix.maggio.library.ui.editions.product.EditionTapSource
import fi.selbenix.maggio.library.ui.editions.product.EditionViewHolder
import java.util.UUID
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

public class LatestEditionsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs),
    EditionTapSource, View.OnClickListener {

    private val inflater: LayoutInflater
    private var columnCount: Int = 0
    private var rowCount: Int = 0
    private var editionViews: MutableList<MRecyclerGridItemIssueBinding> = mutableListOf()
    private var editions: List<Edition> = emptyList()
    private var coverProvider: EditionCoverProvider? = null
    private var downloadCoordinator: EditionsDownloadCoordinator? = null
    private var coverSizes: List<IntSize> = emptyList()
    private var gravity: Int = Gravity.CENTER_HORIZONTAL
    private var layoutPriority: LatestEditionsViewLayoutMode = LatestEditionsViewLayoutMode.FILL_WIDTH
    private var scope: CoroutineScope? = null

    private val issueViewHolders: MutableMap<UUID, EditionViewHolder> = mutableMapOf()

    private val mutableEditionTappedFlow: MutableSharedFlow<Edition> = MutableSharedFlow()
    override val editionTappedFlow: SharedFlow<Edition> = mutableEditionTappedFlow.asSharedFlow()

    private val landscapeSize: IntSize
    private val portraitSize: IntSize

    private var editionsTitleColor: Int = ActivityCompat.getColor(context, R.color.m_card_issue_text_title)

    init {
        inflater = LayoutInflater.from(getContext())
        val displayResolution = displayResolution(context)
        portraitSize = IntSize(displayResolution.portraitScreenWidth, displayResolution.portraitScreenHeight)
        landscapeSize = IntSize(displayResolution.landscapeScreenWidth, displayResolution.landscapeScreenHeight)
    }

    fun setIssuesTitleColor(editionsTitleColor: Int) {
        this.editionsTitleColor = editionsTitleColor
        invalidate()
    }

    fun update(
        editions: List<Edition>,
        coverProvider: EditionCoverProvider,
        downloadCoordinator: EditionsDownloadCoordinator,
        gravity: Int,
        layoutMode: LatestEditionsViewLayoutMode,
        scope: CoroutineScope,
    ) {
        this.editions = editions
        this.coverProvider = coverProvider
        this.downloadCoordinator = downloadCoordinator
        this.gravity = gravity
        this.layoutPriority = layoutMode
        this.scope = scope

        // A new collector is launched into the given scope on every call to update; earlier
        // collectors stay active until their own scope ends.
        downloadCoordinator
            .activeDownloadsFlow
            .onEach { activeDownloads ->
                for (download in activeDownloads.values) {
                    // Only downloads whose edition currently has a view holder are shown; all
                    // others are ignored.
                    issueViewHolders[download.edition.id]?.updateDownloadInformation(download)
                }
            }
            .launchIn(scope)

        // Holders are cleared before the views are rebuilt, so updates keep arriving at the new
        // holders by edition id.
        issueViewHolders.clear()
        removeAllViews()
        createViews()
        requestLayout()
    }

    /**
     * Create the views for the specified [editions]
     */
    private fun createViews() {
        if (editions.isEmpty()) {
            return
        }

        // Without a cover provider no views are created, and onMeasure then reports a height of
        // zero.
        val coverProvider = coverProvider ?: return

        val issueCount = editions.size
        editionViews = mutableListOf()

        // Create the default views
        for (i in 0 until issueCount) {
            val edition: Edition = editions[i]
            val binding = MRecyclerGridItemIssueBinding.inflate(inflater, this, false)

            binding.mName.apply {
                text = edition.title
                setTextColor(editionsTitleColor)
            }

            // Make sure the view has the correct scaling.
            binding.mImage.scaleType = ImageView.ScaleType.FIT_CENTER

            editionViews.add(binding)
            addView(binding.root)

            // A duplicate edition id replaces the earlier holder, so only the last view with that
            // id gets download updates.
            issueViewHolders[edition.id] = EditionViewHolder(binding, coverProvider, mutableEditionTappedFlow)

            // The index needs to be remembered for later.
            binding.root.tag = i
            binding.root.isClickable = true
            binding.root.setOnClickListener(this)
        }
    }

    override fun onClick(view: View) {
        // The tag is the index given in createViews. Views from an older edition list can still
        // send clicks after update, so indices past the current list are dropped.
        val i: Int = view.tag as Int
        if (i >= editions.size) {
            return
        }
        // emit suspends while the shared flow has subscribers, so it runs in the coroutine scope
        // given to update; before update there is no scope and taps are dropped.
        scope?.launch { mutableEditionTappedFlow.emit(editions[i]) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        if (editionViews.isEmpty()) {
            return
        }

        // Nothing is placed until onMeasure has set a grid; with no columns or rows the loops
        // would do nothing anyway.
        if (columnCount == 0 || rowCount == 0) {
            return
        }

        val containerWidth = right - left

        val widthMargin = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        val heightMargin = widthMargin * 2
        // A fixed label height of 23dp is added under every cover; calculateTotalHeight must use
        // the same value or the measured height will not fit the layout.
        val anchorLabelHeight = (23 * context.resources.displayMetrics.density).toInt()

        // Start from the top and add up the cover and label height
        var topOffset = 0
        for (i in 0 until rowCount) {
            var leftOffset: Int
            val itemSpacing: Int
            val icInRow = kotlin.math.min(
                editionViews.size - i * columnCount,
                columnCount
            )
            // Incomplete rows are centered when the gravity is horizontal center
            if (gravity == Gravity.CENTER_HORIZONTAL && icInRow < columnCount) {
                var totalWidth = 0
                val firstIndexInRow = i * columnCount
                val lastIndexInRow = firstIndexInRow + icInRow
                for (j in firstIndexInRow until lastIndexInRow) {
                    val anchorCoverSize = coverSizes[j]
                    totalWidth += anchorCoverSize.width
                }
                // Example: two covers of 200 in a 1000 container with a margin of 20 leave 1000 -
                // 420 = 580. extraMargin is min(400/2, 580/3) = 193, so leftOffset = (580 - 193) /
                // 2 = 193.
                val freeSpace = containerWidth - (totalWidth + (icInRow - 1) * widthMargin)

                var extraMargin = 0
                // A single item gets no extra spacing and is simply centered by half the free
                // space.
                if (icInRow > 1) {
                    val avgFreeSpaceMostLeft = totalWidth.toFloat() / icInRow
                    val avgFreeSpaceEvenlySpread = freeSpace.toFloat() / (icInRow + 1)
                    extraMargin = min(avgFreeSpaceMostLeft, avgFreeSpaceEvenlySpread).toInt()
                }

                leftOffset = (freeSpace - extraMargin) / 2
                itemSpacing = extraMargin
            } else {
                leftOffset = if (gravity == Gravity.START) {
                    widthMargin
                } else {
                    0
                }
                itemSpacing = widthMargin
            }

            // Next the offset should start on the left
            // Each issue has a cover, label and margin
            for (j in 0 until columnCount) {
                val coverIndex = i * columnCount + j
                if (coverIndex >= editionViews.size) {
                    break
                }

                val coverSize = coverSizes[coverIndex]
                val editionViews: MRecyclerGridItemIssueBinding = editionViews[coverIndex]
                val imageView: ImageView = editionViews.mImage

                val params: LayoutParams = imageView.layoutParams
                params.width = coverSize.width
                params.height = coverSize.height
                imageView.layoutParams = params

                // These measure calls pass raw pixel sizes, not packed MeasureSpecs, so only the
                // explicit layout bounds below decide where the item goes.
                editionViews.root.measure(coverSize.width, coverSize.height + anchorLabelHeight)
                editionViews.root.layout(
                    leftOffset,
                    topOffset,
                    leftOffset + coverSize.width,
                    topOffset + coverSize.height + anchorLabelHeight
                )

                // Make sure to move the offset to the right for each cover
                leftOffset += coverSize.width + itemSpacing

                val edition: Edition = editions[coverIndex]
                // Covers already holding a bitmap at least as wide as the slot are not requested
                // again, so repeated layout passes do not reload them.
                if (!coverIsLoaded(imageView, coverSize.width)) {
                    coverProvider?.let { configureCoverWithoutResizing(edition, editionViews, it) }
                }
            }

            // Row height comes from the first cover in the row only, matching
            // calculateTotalHeight; a taller later cover in the same row can overlap the next row.
            val anchorSize: IntSize = coverSizes[i * columnCount]
            topOffset += anchorSize.height + anchorLabelHeight + heightMargin
        }
    }

    /**
     * Checks if the cover view has been loaded
     * @param imageView The image view to check
     * @param minWidth The minimum width, used to decide if the cover has been loaded
     * @return True if the cover has been loaded
     */
    private fun coverIsLoaded(imageView: ImageView, minWidth: Int): Boolean {
        // Check if the cover view already has a resized cover
        // If it does, make sure to not ask the reader to create it again
        return imageView.drawable?.run {
            when (this) {
                is BitmapDrawable -> {
                    // Check if the loaded cover is actually large enough
                    val bitmap = bitmap
                    // NOTE: We compare against the width of the cover to avoid downscaling the loaded bitmap
                    // But do not compare against the expected width of the ideal cover
                    return@run bitmap?.run { width >= minWidth } ?: false
                }
                else -> return@run true
            }
        } ?: false
    }

    /**
     * Calculate how much height the containing grid will take considering that every row takes as much height as it
     * needs to fit the cover of the first item in that row.
     *
     * @param rowCount The number of rows in the grid
     * @param columnCount The number of columns in the grid
     * @param coverSizes Scaled sizes of all the covers to be placed in the grid
     * @param context An Android context
     * @return Height needed for the elements when placed in the grid
     */
    private fun calculateTotalHeight(rowCount: Int, columnCount: Int, coverSizes: List<IntSize>, context: Context): Int {
        // Add up all of the cover heights and vertical margin height
        val heightMargin: Int = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt() * 2
        // This must match the label height used in onLayout.
        val anchorLabelHeight = (23 * context.resources.displayMetrics.density).toInt()

        var coversHeight = 0
        for (i in 0 until rowCount) {
            val firstInRow = coverSizes[i * columnCount].height
            coversHeight += firstInRow + anchorLabelHeight
        }
        // Margins come only between rows, so a single row adds none.
        val marginHeight = heightMargin * (rowCount - 1)

        return coversHeight + marginHeight
    }

    /**
     * Calculate individual cover sizes so that they would fill the grid evenly
     *
     * @param width Width of the container for an even grid
     * @param columnCount How many columns does the grid have
     * @param rowCount How many rows does the grid have
     * @param editions List of covers to be placed on the grid. It can have fewer covers than the rows/columns combo
     * @param context An Android context
     * @return A list of sizes for each cover that was on the input list of editions
     */
    private fun calculateCoverSizes(width: Int, columnCount: Int, rowCount: Int, editions: List<Edition>, context: Context): List<IntSize> {
        if (editions.isEmpty()) return arrayListOf()

        val sizes: MutableList<IntSize> = ArrayList(editions.size)
        val widthMargin: Int = context.resources.getDimension(R.dimen.m_latest_issues_views_spacing).toInt()
        // Horizontal margins come only between columns: n columns have n - 1 gaps.
        val containerWidth = width - widthMargin * (columnCount - 1)
        val equalColumnWidth = (containerWidth.toFloat() / columnCount).toInt()

        // Height needs to just fit in the available column space
        // The actual column height is the height of the "anchor" item
        // The anchor will always be the item with the highest aspect ratio
        var columnHeight = 0
        editions.forEach { edition ->
            val height = floor((edition.coverSize.height * equalColumnWidth).toFloat() / edition.coverSize.width).toInt()
            columnHeight = kotlin.math.max(columnHeight, height)
        }

        for (i in 0 until rowCount) {
            // The last row can have fewer items, which changes how space is allocated
            var rowItemCount = 0
            var totalRowWidth = 0
            for (j in 0 until columnCount) {
                val index = i * columnCount + j
                if (index >= editions.size) {
                    break
                }

                rowItemCount++
                val edition = editions[index]

                // For every row, the total width needs to be calculated again
                totalRowWidth += ((edition.coverSize.width * columnHeight).toFloat() / edition.coverSize.height).toInt()
            }

            val missingRowItems = columnCount - rowItemCount
            // A short last row keeps the width that the missing columns would have taken, so its
            // covers stay as large as those in full rows instead of stretching across the
            // container.
            val availableRowWidthWithoutPadding = containerWidth - missingRowItems * equalColumnWidth

            for (j in 0 until columnCount) {
                val index = i * columnCount + j
                if (index >= editions.size) break

                val edition = editions[index]
                // Each cover's width at columnHeight is scaled by its share of the row's total
                // width. Example: covers 100x140 and 100x200 with columnHeight 280 give widths 200
                // and 140, total 340; with 600 available they become ceil(352.9)=353 and
                // ceil(247.05)=248.
                val coverWidth =
                    ceil(((edition.coverSize.width * columnHeight).toFloat() / edition.coverSize.height)
                        .toInt() / totalRowWidth.toFloat() * availableRowWidthWithoutPadding).toInt()
                val coverHeight = ceil(coverWidth.toFloat() * edition.coverSize.height / edition.coverSize.width).toInt()
                sizes.add(IntSize(coverWidth, coverHeight))
            }
        }

        return sizes
    }

    /**
     * Calculate the number of columns for an Effective Width.
     */
    private fun calculateNumColumnsForEffectiveWidth(effectiveWidth: Int, layoutMode: LatestEditionsViewLayoutMode, referenceCoverSize: IntSize?): Int {
        return when (layoutMode) {
            LatestEditionsViewLayoutMode.LESS_REDUCED_HEIGHT -> calculateNumColumnsForLessReducedHeightMode(effectiveWidth, referenceCoverSize)
            LatestEditionsViewLayoutMode.REDUCED_HEIGHT -> calculateNumColumnsForReducedHeightMode(effectiveWidth)
            LatestEditionsViewLayoutMode.FILL_WIDTH -> calculateNumColumnsForFillWidthMode(effectiveWidth)
            LatestEditionsViewLayoutMode.FILL_WIDTH_EXTRA_HEIGHT -> calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidth, referenceCoverSize)
        }
    }

    /**
     * Calculate the number of columns for an Effective Width, with extra height
     */
    private fun calculateNumColumnsForFillWidthModeExtraHeight(effectiveWidth: Int, referenceCoverSize: IntSize?): Int {
        // Widths are in dp here; below 450 the fill-width column counts apply.
        return if (referenceCoverSize == null || effectiveWidth < 450) {
            calculateNumColumnsForFillWidthMode(effectiveWidth)
        } else {
            if (referenceCoverSize.width > referenceCoverSize.height) {
                // landscape mode
                calculateNumColumnsForFillWidthMode(effectiveWidth)
            } else {
                // Portrait screens of 450dp or more always get two columns in this mode.
                2
            }
        }
    }

    /**
     * Calculate the number of columns for an Effective Width, when the layout fills the width.
     */
    private fun calculateNumColumnsForFillWidthMode(effectiveWidth: Int): Int {
        return when {
            effectiveWidth < 450 -> 2
            effectiveWidth < 800 -> 3
            effectiveWidth < 1100 -> 4
            else -> 5
        }
    }

    /**
     * Calculate the number of columns for an Effective Width, when the layout priority is height.
     */
    private fun calculateNumColumnsForReducedHeightMode(effectiveWidth: Int): Int {
        return when {
            effectiveWidth < 450 -> 3
            effectiveWidth < 800 -> 5
            effectiveWidth < 1100 -> 6
            else -> 7
        }
    }

    /**
     * Calculate the number of columns for an Effective Width, when the layout priority is height.
     */
    private fun calculateNumColumnsForLessReducedHeightMode(effectiveWidth: Int, referenceCoverSize: IntSize?): Int {
        if (referenceCoverSize == null || effectiveWidth < 450) {
            return calculateNumColumnsForReducedHeightMode(effectiveWidth)
        }

        if (referenceCoverSize.width > referenceCoverSize.height) {
            // landscape mode
            return calculateNumColumnsForReducedHeightMode(effectiveWidth)
        }

        val ratio = referenceCoverSize.height.toFloat() / referenceCoverSize.width
        // Tall reference sizes (height over 1.4 times width) get 3 columns, others get 5.
        return if (ratio > 1.4f) {
            3
        } else {
            5
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        val heightMode = MeasureSpec.getMode(heightMeasureSpec)

        if (editions.isEmpty() || editionViews.isEmpty()) {
            setMeasuredDimension(width, 0)
            return
        }

        // The full grid is computed only when the parent lets the height grow, as in a scrolling
        // container.
        if (heightMode == MeasureSpec.UNSPECIFIED) {
            val displaySize = displaySize(context)
            val horizontalMargin: Int = context.resources.getDimension(R.dimen.m_activity_horizontal_margin).toInt()
            // The horizontal activity margin is taken off both sides of each screen dimension.
            val maxDimension = max(displaySize.width, displaySize.height) - horizontalMargin * 2
            val minDimension = min(displaySize.width, displaySize.height) - horizontalMargin * 2

            val isPortrait = displaySize.width < displaySize.height

            val effectiveWidth = if (isPortrait) {
                minDimension
            } else {
                maxDimension
            }

            // Column counts are chosen in dp, while cover sizes below use pixels.
            val logicalEffectiveWidth: Int = (effectiveWidth / context.resources.displayMetrics.density).toInt()

            val referenceCoverSize = if (isPortrait) portraitSize else landscapeSize
            columnCount = calculateNumColumnsForEffectiveWidth(logicalEffectiveWidth, layoutPriority, referenceCoverSize)

            // Example: 7 editions in 3 columns give ceil(2.33) = 3 rows, and the last row holds
            // one cover.
            rowCount = ceil(editions.size.toFloat() / columnCount).toInt()
            coverSizes = calculateCoverSizes(effectiveWidth, columnCount, rowCount, editions, context)
            val totalHeight: Int = calculateTotalHeight(rowCount, columnCount, coverSizes, context)

            setMeasuredDimension(width, totalHeight)
        } else {
            columnCount = editions.size
            rowCount = 1
            coverSizes = calculateCoverSizes(width, columnCount, rowCount, editions, context)
            setMeasuredDimension(width, height)
        }
    }
}
