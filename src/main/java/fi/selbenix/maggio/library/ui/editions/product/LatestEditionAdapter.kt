/*
 * Shows one list row for a single edition, with its cover, title, optional description and a
 * download/read button, and reports taps on the cover or the button through a shared flow. On
 * construction it subscribes, in the given scope, to the download coordinator's active downloads
 * and to the deleter's deleted editions. A progress update rebinds the visible holder directly,
 * while deleting this edition triggers a full rebind. The adapter keeps the RecyclerView it is
 * attached to, and the holder uses it after layout to size the row and the cover. The layout
 * variant comes from the inflated root view's tag and decides whether the cover is sized from the
 * row's width or from a computed height.
 */
package fi.selbenix.maggio.library.ui.editions.product

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.common.IntSize
import fi.selbenix.common.Scopes
import fi.selbenix.common.appconfig.ColorGroup
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import fi.selbenix.maggio.library.editions.EditionDownloadInformation
import fi.selbenix.maggio.library.editions.EditionsDeleter
import fi.selbenix.maggio.library.editions.EditionsDownloadCoordinator
import fi.selbenix.maggio.library.standalone.databinding.EditionsLatestEditionViewBinding
import fi.selbenix.maggio.library.ui.config.LibraryEditionsDisplayConfig
import fi.selbenix.maggio.library.ui.config.UiConfiguration
import fi.selbenix.maggio.library.ui.config.configureButtonStyle
import fi.selbenix.maggio.library.ui.editions.updateDownloadProgressView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Always holds exactly one item, and the edition is fixed at construction, so showing a different
 * edition needs a new adapter.
 */
class LatestEditionAdapter(
    private val context: Context,
    private val edition: Edition,
    private val coverProvider: EditionCoverProvider,
    private val downloadCoordinator: EditionsDownloadCoordinator,
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
    private val uiConfiguration: UiConfiguration,
    private val libraryEditionsDisplayConfig: LibraryEditionsDisplayConfig?,
    private val buttonTitleProvider: () -> CharSequence
) : RecyclerView.Adapter<LatestEditionAdapter.LatestEditionViewHolder>(), EditionTapSource {

    /**
     * Row variants, chosen in getLayoutType from the root view's tag string. COMPACT sizes the
     * cover from the row width, while NARROW and WIDE size it from a target height.
     */
    enum class LayoutType {
        COMPACT,
        NARROW,
        WIDE
    }

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * Created with no replay and no extra buffer, so a tap emitted while nothing collects is
     * dropped and is not replayed to later collectors.
     */
    private val mutableEditionTappedFlow: MutableSharedFlow<Edition> =
        MutableSharedFlow()
    override val editionTappedFlow: SharedFlow<Edition> =
        mutableEditionTappedFlow.asSharedFlow()

    /**
     * Set only while the adapter is attached. The download-progress path, the holder's height
     * calculation and the description touch guard all read it and fall back when it is null.
     */
    private var recyclerView: RecyclerView? = null

    init {
        // Collection runs until the scope is cancelled. Only an entry keyed by this edition's id
        // causes an update, and a missing entry leaves the row unchanged.
        downloadCoordinator.activeDownloadsFlow.onEach { activeDownloads ->
            activeDownloads[edition.id]?.let { downloadInformation ->
                updateDownloadInformation(downloadInformation)
            }
        }.launchIn(scope)

        editionsDeleter.deletedEditionFlow.onEach { deletedEdition ->
            if (deletedEdition.id == edition.id) {
                // The rebind goes through onBindViewHolder, which reads activeDownloads again, so
                // the row shows whatever the coordinator currently holds for this edition.
                notifyDataSetChanged()
            }
        }.launchIn(scope)
    }

    /**
     * Rebinds in place instead of notifying the adapter. It works only with a GridLayoutManager
     * and uses the first visible position, which is 0 when the single row is on screen. Any
     * missing piece ends the call silently.
     */
    private fun updateDownloadInformation(downloadInformation: EditionDownloadInformation) {
        val recyclerView = recyclerView ?: return
        val layoutManager = recyclerView.layoutManager
        val gridLayoutManager = (layoutManager as? GridLayoutManager) ?: return
        val holder = recyclerView.findViewHolderForAdapterPosition(
            gridLayoutManager.findFirstVisibleItemPosition()
        ) ?: return

        (holder as? LatestEditionViewHolder)?.bind(edition, downloadInformation)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)

        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)

        this.recyclerView = null
    }

    override fun onBindViewHolder(holder: LatestEditionViewHolder, position: Int) {
        // Reads the download state synchronously, so a newly bound row shows progress without
        // waiting for the next flow emission. Null means there is no active download.
        val downloadInformation = downloadCoordinator.activeDownloads.get(edition.id)
        holder.bind(edition, downloadInformation)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LatestEditionViewHolder {
        val binding = EditionsLatestEditionViewBinding.inflate(layoutInflater, parent, false)

        // The base style is applied first and the display config's latest-issue style afterwards,
        // so the config's button style takes precedence when it is present.
        uiConfiguration.colorsConfiguration.setButtonStyleNormal(
            binding.latestEditionDownloadReadButton,
            uiConfiguration.getButtonStyle(false)
        )

        if (libraryEditionsDisplayConfig != null) {
            configureButtonStyle(
                binding.latestEditionDownloadReadButton,
                libraryEditionsDisplayConfig.latestIssue.defaultButton
            )
        }

        // The colour pair is resolved against the current theme once per created holder, and the
        // title and description share the result.
        val colorConfiguration = ColorGroup(Color.WHITE, 0xFF707070.toInt())
        val color = colorConfiguration.colorForCurrentTheme(context)

        binding.latestEditionTitle.setTextColor(color)
        binding.latestEditionDescription.setTextColor(color)

        // emit is suspending, so each click launches a coroutine in the main scope. Both click
        // targets emit the same edition that was passed to the adapter.
        binding.latestEditionDownloadReadButton.setOnClickListener {
            Scopes.main.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }

        binding.latestEditionCover.setOnClickListener {
            Scopes.main.launch {
                mutableEditionTappedFlow.emit(edition)
            }
        }

        return LatestEditionViewHolder(binding)
    }

    override fun getItemCount(): Int {
        return 1
    }

    override fun getItemViewType(position: Int): Int {
        return EditionsProductFragmentViewType.LATEST_EDITION.ordinal
    }

    inner class LatestEditionViewHolder(private val binding: EditionsLatestEditionViewBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private var loadCoverCancelable: Cancelable? = null

        @SuppressLint("ClickableViewAccessibility")
        fun bind(edition: Edition, downloadInformation: EditionDownloadInformation?) {
            // Sizing is posted so that it runs after the root has been laid out and has a real
            // width. The text setup below runs immediately, before the posted block.
            binding.root.post {
                val layoutType = getLayoutType()

                val targetHeight = targetHeight(layoutType)

                configureContainer(targetHeight)
                configureCover(edition, layoutType, targetHeight)
                binding.root.requestLayout()
            }

            binding.latestEditionTitle.text = edition.title
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // LineBreaker constants exist only from API 29, which is why this setting is
                // guarded by the version check.
                binding.latestEditionTitle.breakStrategy = LineBreaker.BREAK_STRATEGY_HIGH_QUALITY
            }

            binding.latestEditionDownloadReadButton.text = buttonTitleProvider()

            val descTextView = binding.latestEditionDescription
            val editionDescription = edition.description
            if (editionDescription.isNullOrEmpty()) {
                descTextView.visibility = View.GONE
            } else {
                descTextView.visibility = View.VISIBLE
                // The touch guard is installed only for non-compact layouts, but compact
                // descriptions still get the scrolling movement method below.
                if (getLayoutType() != LayoutType.COMPACT) {
                    // Keep the list from taking the touch while the overflowing description scrolls
                    descTextView.setOnTouchListener { _, _ ->
                        val scrollBarSize = descTextView.layout.getLineTop(0)
                        // Measures the span from the first line's top to the last line's bottom.
                        // For example, lines ending at 600 px in a 400 px tall view give 600 >
                        // 400, so the parent stops intercepting the touch. Returning false lets
                        // the TextView still handle the touch itself.
                        val textHeight = descTextView.layout.getLineBottom(descTextView.lineCount - 1) - scrollBarSize
                        if (textHeight > descTextView.height) {
                            recyclerView?.requestDisallowInterceptTouchEvent(true)
                        }
                        false
                    }
                }

                descTextView.movementMethod = ScrollingMovementMethod.getInstance()
                descTextView.text = edition.description
            }

            if (downloadInformation != null) {
                // When there is no download information, the progress view keeps whatever state
                // the previous bind left.
                updateDownloadProgressView(binding.latestEditionCover, binding.issueLoadingProgress, downloadInformation)
            }
        }

        private fun configureCover(edition: Edition, layoutType: LayoutType, viewHeight: Int) {
            when (layoutType) {
                LayoutType.COMPACT -> configureCoverCompact(edition)
                LayoutType.NARROW, LayoutType.WIDE -> configureCover(edition, viewHeight)
            }
        }

        private fun configureCoverCompact(edition: Edition) {
            val coverImageView = binding.latestEditionCover
            val width = binding.root.width
            // Keeps the cover's aspect ratio at the full row width. For example, a 600×800 cover
            // in a 300 px row gives 800*300/600 = 400 px. The integer division truncates.
            val height = (edition.coverSize.height * width) / edition.coverSize.width

            coverImageView.layoutParams = FrameLayout.LayoutParams(width, height)

            // Requests a bitmap at exactly the view's pixel size, and the callback sets it on the
            // image view when it arrives.
            loadCoverCancelable = coverProvider.coverBitmapForEdition(
                edition,
                IntSize(width, height)
            ) { result, _ ->
                coverImageView.setImageBitmap(result)
            }
        }

        /**
         * Any tag other than these three strings, including no tag, throws, so every layout
         * variant must set one.
         */
        private fun getLayoutType(): LayoutType {
            val tag = binding.root.tag
            return when (tag) {
                "compact" -> LayoutType.COMPACT
                "narrow" -> LayoutType.NARROW
                "wide" -> LayoutType.WIDE
                else -> throw IllegalStateException("Unknown layout type")
            }
        }

        /**
         * MATCH_PARENT acts as a "leave sizing alone" value when the adapter is detached, the
         * layout is compact, or the list is not yet measured. In landscape the result is 90% of
         * the height, in portrait 75% of the width: 1000×600 gives 540, and 600×1000 gives 450.
         */
        private fun targetHeight(layoutType: LayoutType): Int {
            val recyclerView = recyclerView ?: return ViewGroup.LayoutParams.MATCH_PARENT

            if (layoutType == LayoutType.COMPACT) {
                return ViewGroup.LayoutParams.MATCH_PARENT
            }

            val recyclerWidth = recyclerView.measuredWidth
            val recyclerHeight = recyclerView.measuredHeight
            if (recyclerWidth == 0 || recyclerHeight == 0) return ViewGroup.LayoutParams.MATCH_PARENT

            return if (recyclerWidth > recyclerHeight) {
                (recyclerHeight * 0.9).toInt()
            } else {
                (recyclerWidth * 0.75).toInt()
            }
        }

        private fun configureCover(edition: Edition, viewHeight: Int) {
            // The sentinel from targetHeight skips both resizing and the cover request.
            if (viewHeight == ViewGroup.LayoutParams.MATCH_PARENT) return

            val coverImageView = binding.latestEditionCover
            // The width follows from the height with the aspect ratio kept. For example, a 600×800
            // cover at height 540 gives 600*540/800 = 405.
            val width = edition.coverSize.width * viewHeight / edition.coverSize.height
            val height = viewHeight

            coverImageView.layoutParams = FrameLayout.LayoutParams(width, height)

            loadCoverCancelable = coverProvider.coverBitmapForEdition(
                edition,
                IntSize(width, height)
            ) { result, _ ->
                coverImageView.setImageBitmap(result)
            }
        }

        /**
         * Changes the existing layout params in place, and the requestLayout call after it in bind
         * applies the change.
         */
        private fun configureContainer(height: Int) {
            if (height == ViewGroup.LayoutParams.MATCH_PARENT) return

            binding.root.layoutParams.let { params ->
                params.height = height
            }
        }
    }

}
