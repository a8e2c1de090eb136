/*
 * Turns a laid-out news feed into Android views and turns taps on those views into actions.
 * viewDidAppear subscribes to the styling controller's positioned articles, stores each new
 * LayoutOutput and then signals positionedArticlesChangedObservable. The list controller's calls
 * (viewAt, itemFrames, scrollableBackground, didSelectItem) all index into that stored layout, so
 * they only see rows once a layout has arrived. showItem and the recursive showItems build each
 * row from views taken from News3000ViewPool, and releaseView hands them back. didSelectItem first
 * searches the live view tree for a clickable text span near the tap, then falls back to
 * hit-testing layout frames and dispatching on the tap target's type.
 */
package fi.selbenix.maggio.library.news

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.graphics.text.LineBreaker
import android.os.Build
import android.text.Layout
import android.text.SpannedString
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.children
import androidx.core.widget.NestedScrollView

import com.squareup.picasso.Picasso

import fi.selbenix.common.Assertions
import fi.selbenix.common.CommonIntentLauncher
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.n3k.ImageNode
import fi.selbenix.common.extensions.isAlmostZero
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.rx.success
import fi.selbenix.maggio.library.ads.FrontSectionBannerAdViewProvider
import fi.selbenix.maggio.library.n3k.ColorMode
import fi.selbenix.maggio.library.n3k.DisplayItem
import fi.selbenix.maggio.library.n3k.EvaluationNamespaceArticleWrapper
import fi.selbenix.maggio.library.n3k.LayoutExtensionsKt
import fi.selbenix.maggio.library.n3k.FeedStylingController
import fi.selbenix.maggio.library.n3k.LayoutOutput
import fi.selbenix.maggio.library.n3k.LayoutPoint
import fi.selbenix.maggio.library.n3k.LayoutRect
import fi.selbenix.maggio.library.n3k.ListPositionedItem
import fi.selbenix.maggio.library.n3k.PositionedItem
import fi.selbenix.maggio.library.n3k.SavedArticles
import fi.selbenix.maggio.library.n3k.colorMode
import fi.selbenix.maggio.library.n3k.dpToPixels
import fi.selbenix.maggio.library.n3k.pxToPoints
import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.ui.view.styles.CustomClickableSpan
import fi.selbenix.maggio.library.util.PicassoHolder
import fi.selbenix.rxjava.Observable
import fi.selbenix.rxjava.disposables.CompositeDisposable
import fi.selbenix.rxjava.subjects.PublishSubject

import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Acts as the list controller's delegate. articleTapHandler returns true when it presented the
 * article. A urlTapHandler result other than NOT_HANDLED is returned as is; on NOT_HANDLED the
 * provider opens the URL itself. When bannerAdViewProvider is null, banner rows get only their
 * styled container with no ad view.
 */
internal class News3000LayoutViewProvider(
    private val context: Context,
    private val imageURLMaker: News3000ImageURLMaker,
    private val feedStylingController: FeedStylingController,
    private val articleTapHandler: (articleWrapper: Any) -> Boolean,
    private val urlTapHandler: (url: String?) -> SelectionItemAction,
    private val bannerAdViewProvider: FrontSectionBannerAdViewProvider?
) : News3000ListController.News3000ListControllerDelegate {

    /**
     * Emits only after layoutOutput has been replaced, so subscribers that query the provider in
     * response read the new layout.
     */
    val positionedArticlesChangedObservable: Observable<Unit>
        get() = positionedArticlesChangedPublisher

    /**
     * A PublishSubject replays nothing, so observers subscribed after an update only hear later
     * updates.
     */
    private val positionedArticlesChangedPublisher = PublishSubject.create<Unit>()

    private val savedArticles: SavedArticles = feedStylingController.driverFactory.savedArticles

    /**
     * Passed to the image URL maker so it can build URLs sized for this screen's density.
     */
    private val screenScale = Helpers.getDisplayDpiScaleCeiled(context)
    /**
     * Starts empty, so itemFrames returns no rows before the first layout arrives; viewAt and
     * scrollableBackground must not be called until then.
     */
    private var layoutOutput = LayoutOutput(backgroundColor = null, positionedItems = emptyList())

    /**
     * Supplies every view built in showItems and takes back view hierarchies in releaseView.
     */
    private val viewPool = News3000ViewPool(context)

    /**
     * Holds the layout subscription from viewDidAppear until viewDidDisappear clears it.
     */
    private val disposeBag = CompositeDisposable()

    private val picasso = PicassoHolder.picasso
    private val picassoLruCache = PicassoHolder.lruCache

    private val uiExecutor = ExecutorPool.getUiExecutor()

    /**
     * Each emission replaces the whole layout and then notifies. Calling this twice without
     * viewDidDisappear in between leaves two subscriptions that both write layoutOutput.
     */
    fun viewDidAppear() {
        feedStylingController.getPositionedArticles().subscribeBy {
            layoutOutput = it
            positionedArticlesChangedPublisher.onNext(Unit)
        }.disposeIn(disposeBag)
    }

    fun viewDidDisappear() {
        // Clearing keeps the bag usable, so a later viewDidAppear on the same provider adds a
        // subscription that keeps receiving layout updates.
        disposeBag.clear()
    }

    /**
     * Only a top-level Styling item with a scrollBackground yields a color, resolved for the
     * current light or dark color mode; any other item yields null.
     */
    override fun scrollableBackground(
        index: NewsListIndex,
        newsViewController: News3000ListController
    ): Int? {
        Assertions.assertMainThread()
        val item = layoutOutput.positionedItems[index.row][index.item].positionedItem
        val color = (item.displayItem as? DisplayItem.Styling)?.scrollBackground
        return color?.color(context.colorMode())
    }

    /**
     * Banner ad rows need the extra ad view wiring in makeBannerAdView; every other row goes
     * through makeView.
     */
    override fun viewAt(
        index: NewsListIndex,
        newsViewController: News3000ListController
    ): NewsItemView {
        Assertions.assertMainThread()
        val positionedItem = layoutOutput.positionedItems[index.row][index.item]
        return when (positionedItem) {
            is ListPositionedItem.BannerAd -> {
                makeBannerAdView(index, positionedItem)
            }
            else -> {
                makeView(positionedItem)
            }
        }
    }

    /**
     * Text spans are checked first, so a link inside a label wins over the tap target of the item
     * that contains the label. Only when no span is hit does the search fall back to layout
     * frames.
     */
    override fun didSelectItem(
        point: LayoutPoint,
        newsViewController: News3000ListController
    ): SelectionItemAction {
        Assertions.assertMainThread()
        // Both lookups are needed because span hit boxes are measured in container coordinates and
        // then shifted by the scroll view's scrollY.
        val scrollView = newsViewController.view.findViewById<NestedScrollView>(
            R.id.m_n3k_content_scroll_view
        )
        val container = newsViewController.view as? ViewGroup
        if (scrollView != null && container != null) {
            val customUrlSpan = drillToTapTargetLabel(
                view = newsViewController.view,
                point = point,
                container = container,
                scrollView = scrollView
            )
            // The search returns the label view, not the span, so the span is looked up again on
            // that label to get its URL.
            if (customUrlSpan != null && customUrlSpan is TextView && customUrlSpan.text is SpannedString) {
                val urlSpan = customClickableSpanInLocation(
                    point = point,
                    container = container,
                    scrollView = scrollView,
                    view = customUrlSpan
                )
                if (urlSpan != null) {
                    Log.info("found url, yay! ${urlSpan.url}")
                    val actionResult = urlTapHandler(urlSpan.url)
                    // A handler result other than NOT_HANDLED wins; only NOT_HANDLED lets the
                    // provider open the URL externally.
                    if (actionResult != SelectionItemAction.NOT_HANDLED) {
                        return actionResult
                    }
                    CommonIntentLauncher.openUrl(urlSpan.url, context)
                    return SelectionItemAction.PRESENTED
                }
            }
        }

        // Test against our cache of touchable areas
        val tapTargetRow = layoutOutput.positionedItems
            .flatten()
            .firstOrNull { positionedItemWithRow ->
                return@firstOrNull positionedItemWithRow.positionedItem.frame.contains(point)
            }
            ?: return SelectionItemAction.NOT_HANDLED
        // The offset is zero because top-level frames are already in list coordinates;
        // drillToTapTarget adds each parent's origin as it descends.
        val displayItem = drillToTapTarget(
            item = tapTargetRow.positionedItem,
            point = point,
            offset = LayoutRect.zero
        ) ?: return SelectionItemAction.NOT_HANDLED

        (displayItem.tapTarget as? String)?.let { anchor ->
            findPositionedItemFrame(layoutOutput.positionedItems, anchor)?.let { destFrame ->
                // A match within current news
                val dx = destFrame.x.dpToPixels().toInt()
                val dy = destFrame.y.dpToPixels().toInt()
                // smoothScrollBy takes a delta, so the current scroll is subtracted: if the
                // destination maps to 900 px and scrollY is 400, it scrolls by 500.
                // NAVIGATION_HANDLED is returned even when no scroll view was found.
                scrollView?.let {
                    it.smoothScrollBy(
                        dx - it.scrollX,
                        dy - it.scrollY
                    )
                }
                return SelectionItemAction.NAVIGATION_HANDLED
            }
        }

        (displayItem.tapTarget as? String)?.let { urlString ->
            val actionResult = urlTapHandler(urlString)
            // A string target that matched no anchor in the current layout ends up here, so it is
            // handed to the URL handler as a URL.
            if (actionResult != SelectionItemAction.NOT_HANDLED) {
                return actionResult
            }
            CommonIntentLauncher.openUrl(urlString, context)
            return SelectionItemAction.PRESENTED
        }

        (displayItem.tapTarget as? SavedArticles.Toggle)?.let { toggle ->
            savedArticles.toggleSaved(toggle)
            // The saved state is flipped in place; no navigation happens.
            return SelectionItemAction.INTERACTION_HANDLED
        }

        // The handler receives the wrapped article, not the wrapper. A tap target of any other
        // type is reported as NOT_HANDLED.
        val articleWrapper = displayItem.tapTarget as? EvaluationNamespaceArticleWrapper
            ?: return SelectionItemAction.NOT_HANDLED
        return if (articleTapHandler(articleWrapper.article)) {
            SelectionItemAction.PRESENTED
        } else {
            SelectionItemAction.NOT_HANDLED
        }
    }

    /**
     * Keeps the layout's row and item nesting, so frames[row][item] lines up with the
     * NewsListIndex used in viewAt.
     */
    override fun itemFrames(newsViewController: News3000ListController): List<List<LayoutRect>> {
        return layoutOutput.positionedItems.map { items -> items.map { it.positionedItem.frame } }
    }

    /**
     * Only the container's children go back to the pool; the NewsItemView itself is not reused. A
     * view that is still attached is logged but released anyway.
     */
    override fun releaseView(view: NewsItemView, newsViewController: News3000ListController) {
        if (view.parent != null) {
            Log.error("view hast to be detached from its parent before releasing it")
        }
        view.children.toList().forEach { child ->
            viewPool.returnViewHierarchy(child)
        }
    }

    /*
     * Private methods
     */
    private fun findPositionedItemFrame(
        rows: List<List<ListPositionedItem>>,
        targetAnchor: String
    ): LayoutRect? {
        // Rows are scanned in order, and the first item whose subtree holds the anchor wins.
        return rows
            .flatten()
            .firstNotNullOfOrNull { positionedItem ->
                findPositionedItemFrame(positionedItem.positionedItem, targetAnchor)
            }
    }

    /**
     * Matches when "#" plus the Styling anchor equals the target. Only Styling items are searched,
     * so a match under any other item type is never found. A child frame is relative to its
     * parent, so the parent origin is added: a parent at (10, 200) with a matching child at (5,
     * 40) gives (15, 240).
     */
    private fun findPositionedItemFrame(
        positionedItem: PositionedItem,
        targetAnchor: String
    ): LayoutRect? {
        val styleItem = positionedItem.displayItem as? DisplayItem.Styling ?: return null
        if ("#${styleItem.anchor}" == targetAnchor) {
            return positionedItem.frame
        }
        positionedItem.children.forEach { child ->
            val childFrame = findPositionedItemFrame(child, targetAnchor)
            if (childFrame != null) {
                return LayoutRect(
                    x = positionedItem.frame.origin.x + childFrame.origin.x,
                    y = positionedItem.frame.origin.y + childFrame.origin.y,
                    width = childFrame.width,
                    height = childFrame.height
                )
            }
        }
        return null
    }

    /**
     * Clipping is turned off so shadows and rounded children that reach past the item's frame stay
     * visible.
     */
    private fun makeView(positionedItem: ListPositionedItem): NewsItemView {
        val container = NewsItemView(context)
        container.clipChildren = false
        container.isClickable = true // takes the finger down, so the content view sees the tap come up
        container.clipToOutline = false
        container.clipToPadding = false
        showItem(positionedItem.positionedItem, container)
        return container
    }

    /**
     * The row's styled background is built first, and the ad view is then layered on top inside
     * the same container.
     */
    private fun makeBannerAdView(
        listIndex: NewsListIndex,
        positionedItem: ListPositionedItem.BannerAd
    ): NewsItemView {
        val banner = positionedItem.bannerAd.bannerAdItem.bannerAdInfo.bannerAd
        val container = NewsItemView(context)
        showItem(positionedItem.positionedItem, container)

        // A banner view can still be attached to a row built earlier; a view can have only one
        // parent, so it is detached before addView.
        val bannerView = bannerAdViewProvider?.bannerViewForBanner(banner)
        if (bannerView != null) {
            val parent = bannerView.parent
            if (parent != null) {
                parent as ViewGroup
                parent.removeView(bannerView)
            }

            val displayItem = positionedItem.positionedItem.displayItem
            val styling = displayItem as? DisplayItem.Styling
            val padding = styling?.padding
            // Each height change is reported back to the styling controller, which re-lays the
            // row. For example, a height that converts to 100 dp with a padding height of 16 is
            // reported as 116.
            bannerView.heightChangeListener = { viewHeight ->
                // The padding only counts once the banner has a visible height
                var paddingHeight = 0.0
                if (viewHeight > 1) {
                    paddingHeight = padding?.height ?: 0.0
                }
                val heightIncludingInsets = Helpers.convertPixelsToDp(
                    context,
                    viewHeight
                ) + paddingHeight
                feedStylingController.changeItemHeight(
                    index = listIndex,
                    height = heightIncludingInsets
                )
            }
            // The banner sits below the styling's top padding, or at the container's top when
            // there is no padding.
            val y = padding?.top ?: 0.0
            container.addView(bannerView)
            LayoutExtensionsKt.setOrigin(bannerView, LayoutRect.point(x = 0.0, y = y))
        }
        return container
    }

    /**
     * Leaf item kinds are rejected at the top level. Only Styling builds anything; any other kind
     * leaves the container empty.
     */
    private fun showItem(displayItem: PositionedItem, view: NewsItemView) {
        val colorMode = context.colorMode()

        if (displayItem.displayItem is DisplayItem.Text ||
            displayItem.displayItem is DisplayItem.Image ||
            displayItem.displayItem is DisplayItem.Rectangle ||
            displayItem.displayItem is DisplayItem.Spacer) {
            throw IllegalStateException("Unexpected top-level display item in $displayItem")
        }

        if (displayItem.displayItem is DisplayItem.Styling) {
            val newsItemContainer = viewPool.dequeueView()
            newsItemContainer.clipChildren = false
            newsItemContainer.clipToOutline = false
            newsItemContainer.clipToPadding = false
            view.addView(newsItemContainer)

            // Both views take the item's frame, and the inner container's origin is then reset to
            // zero so that it fills the outer view from its own top-left corner.
            LayoutExtensionsKt.setFrame(view, displayItem.frame)
            LayoutExtensionsKt.setFrame(newsItemContainer, displayItem.frame)
            LayoutExtensionsKt.setOrigin(newsItemContainer, LayoutPoint.zero)

            newsItemContainer.setBackgroundColor(displayItem.displayItem.backgroundColor.color(colorMode))
            showItems(
                items = displayItem.children,
                container = newsItemContainer,
                clippingContainer = newsItemContainer,
                colorMode = colorMode
            )
        }
    }

    @SuppressLint("WrongConstant")
    private fun showItems(items: List<PositionedItem>, container: FrameLayout, clippingContainer: FrameLayout, colorMode: ColorMode) {
        items.forEach { item ->
            val displayItem = item.displayItem
            // The wrapper takes the item frame, while the label sits inside it at wrapper-local
            // bounds inset by the item's padding.
            if (displayItem is DisplayItem.Text) {
                val labelWrapper = viewPool.dequeueLabelWrapper()
                labelWrapper.clipChildren = false
                labelWrapper.clipToOutline = false
                labelWrapper.clipToPadding = false

                container.addView(labelWrapper)

                LayoutExtensionsKt.setFrame(labelWrapper, item.frame)
                val bounds = LayoutRect(
                    x = 0.0, y = 0.0,
                    width = item.frame.width,
                    height = item.frame.height
                )

                val label = labelWrapper.label
                // The first argument is added spacing and the second is the line height
                // multiplier, as in TextView.setLineSpacing.
                label.setLineSpacing(displayItem.lineSpacing.toFloat(), displayItem.lineHeightMultiplier.toFloat())
                label.letterSpacing = displayItem.letterSpacing.toFloat()
                label.includeFontPadding = true
                label.maxLines = Int.MAX_VALUE

                // These TextView properties exist only from the gated API levels, so older devices
                // keep their defaults.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    label.breakStrategy = LineBreaker.BREAK_STRATEGY_HIGH_QUALITY
                    label.textDirection = View.TEXT_DIRECTION_FIRST_STRONG_LTR
                    label.hyphenationFrequency = Layout.HYPHENATION_FREQUENCY_NONE
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    label.justificationMode = LineBreaker.JUSTIFICATION_MODE_NONE
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    label.isFallbackLineSpacing = false
                }
                label.text = displayItem.spannableString
                LayoutExtensionsKt.setFrame(labelWrapper.label, bounds.inset(displayItem.padding))
                LayoutExtensionsKt.setFrame(labelWrapper, item.frame)
                labelWrapper.setBackgroundColor(displayItem.backgroundColor.color(colorMode))
            } else if (displayItem is DisplayItem.Image) {
                val imageView = viewPool.dequeueImageView()
                // Pooled image views carry a cancel token; the logs below flag a reused view that
                // still holds an image or a cancelled token.
                val cancelToken = imageView.cancelToken

                if (imageView.imageView.drawable != null) {
                    Log.debug("Image in image view is not null")
                }

                if (cancelToken.isCancelled) {
                    Log.debug("Image loading has been cancelled for this image")
                }

                container.addView(imageView)
                LayoutExtensionsKt.setFrame(imageView, item.frame)
                imageView.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))

                imageView.elevation = 0f
                when (displayItem.mode) {
                    ImageNode.Mode.FIT -> imageView.imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                    ImageNode.Mode.FILL -> imageView.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                }
                when (displayItem.imageCrop) {
                    ImageNode.Crop.NONE -> imageView.radius = 0f
                    // Half the width in pixels turns the card into a circle, for example a width
                    // of 80 dp gives a radius of 40 dp in pixels. It is a true circle only when
                    // width equals height.
                    ImageNode.Crop.CIRCLE -> imageView.radius =
                        (item.frame.width.dpToPixels() / 2.0).toFloat()
                }

                // When the token is cancelled, any pending Picasso request for this image view is
                // dropped so it does not fill the view later.
                cancelToken.whenCancelled {
                    picasso.success { picasso ->
                        picasso.cancelRequest(imageView.imageView)
                    }
                }

                val content = displayItem.content
                if (content is DisplayItem.Image.ImageContent.URL) {
                    val url = imageURLMaker.layoutUrl(displayItem, screenScale)
                    if (url != null) {
                        // The memory cache is tried with a trailing newline on the URL first and
                        // then with the bare URL; a hit sets the bitmap at once and skips the
                        // network request.
                        picassoLruCache.success { lruCache ->
                            var bitmap = lruCache.get("${url}\n")
                            if (bitmap == null) {
                                bitmap = lruCache.get("$url")
                            }
                            if (bitmap != null) {
                                imageView.imageView.setImageBitmap(bitmap)
                            } else {
                                // Image was not in the memory cache
                                picasso.success { picasso ->
                                    if (!cancelToken.isCancelled) {
                                        picasso.load(url.toString())
                                            .priority(Picasso.Priority.HIGH)
                                            .tag(cancelToken)
                                            .noFade()
                                            .into(imageView.imageView)
                                    }
                                }
                            }
                        }
                    }
                } else if (content is DisplayItem.Image.ImageContent.Image) {
                    imageView.imageView.setImageDrawable(displayItem.content.image)
                }
            } else if (displayItem is DisplayItem.Rectangle) {
                // A gradient needs its own view type, while a plain color fill uses an ordinary
                // pooled view.
                val rectContainer: FrameLayout = when (val rectBackground = displayItem.background) {
                    is DisplayItem.Rectangle.Background.Gradient -> {
                        val gradientView = viewPool.dequeueGradientView()
                        val gradient = rectBackground.gradient
                        gradientView.setGradient(
                            gradient.startPoint,
                            gradient.endPoint,
                            gradient.type,
                            gradient.colors,
                            gradient.locations,
                            colorMode
                        )
                        gradientView
                    }
                    is DisplayItem.Rectangle.Background.Color -> {
                        val colorView = viewPool.dequeueView()
                        colorView.setBackgroundColor(rectBackground.color.color(colorMode))
                        colorView
                    }
                }

                container.addView(rectContainer)
                LayoutExtensionsKt.setFrame(rectContainer, item.frame)
            } else if (displayItem is DisplayItem.Styling) {
                // A nested Styling becomes a card view with an optional border, corner radius and
                // shadow, and its children are laid out inside it.
                val styleContainer = viewPool.dequeueStyleView()
                LayoutExtensionsKt.setFrame(styleContainer, item.frame)

                styleContainer.setCardBackgroundColor(displayItem.backgroundColor.color(colorMode))

                val borderColor = displayItem.borderColor
                val borderWidth = displayItem.borderWidth
                // A border is drawn only when both color and width are set; the width is converted
                // from dp to pixels.
                if (borderColor != null && borderWidth != null) {
                    val width = borderWidth.toDouble()
                    styleContainer.setBorderColor(borderColor.color(colorMode))
                    styleContainer.setBorderWidth(width.toFloat().dpToPixels())
                }

                // Children are clipped only when the corners are rounded, so that they are cut to
                // the rounded outline; square cards let content overflow.
                if (!displayItem.cornerRadius.isAlmostZero()) {
                    styleContainer.radius = displayItem.cornerRadius.dpToPixels().toFloat()
                    styleContainer.clipChildren = true
                    styleContainer.clipToOutline = true
                    styleContainer.clipToPadding = true
                } else {
                    styleContainer.radius = 0f
                    styleContainer.clipChildren = false
                    styleContainer.clipToOutline = false
                    styleContainer.clipToPadding = false
                }

                val shadow = displayItem.shadow
                if (shadow != null) {
                    // The shadow radius is used as the card's elevation, converted to pixels.
                    styleContainer.elevation = shadow.radius.dpToPixels().toFloat()
                } else {
                    styleContainer.elevation = 0f
                }

                container.addView(styleContainer)
                // Child frames are relative to this card, so they are placed inside it rather than
                // in the outer container.
                showItems(
                    items = item.children,
                    container = styleContainer,
                    clippingContainer = clippingContainer,
                    colorMode = colorMode
                )
            } else if (displayItem is DisplayItem.Spacer) {
                // Do nothing
            }
        }
    }

    /**
     * Converts the view's drawing rect to container coordinates, turns pixels into points and adds
     * the scroll offset, so it can be compared with the tap point in layout coordinates.
     */
    private fun viewContains(
        view: View,
        container: ViewGroup,
        scrollView: NestedScrollView,
        point: LayoutPoint
    ): Boolean {
        val r = android.graphics.Rect()
        view.getDrawingRect(r)
        container.offsetDescendantRectToMyCoords(view, r)
        val viewFrame = LayoutRect(
            x = r.left.pxToPoints(),
            y = r.top.pxToPoints(),
            width = r.width().pxToPoints(),
            height = r.height().pxToPoints()
        ).moving(
            dx = 0.0,
            dy = scrollView.scrollY.pxToPoints(),
        )
        return viewFrame.contains(point)
    }

    /**
     * Depth-first search for a label that contains the point and has a clickable span close enough
     * to count as hit. Labels are checked before their children, and the first match in child
     * order is returned.
     */
    private fun drillToTapTargetLabel(
        view: View,
        point: LayoutPoint,
        container: ViewGroup,
        scrollView: NestedScrollView,
    ): View? {
        if (view is TextView && view.text is SpannedString) {
            if (viewContains(
                    view = view,
                    container = container,
                    scrollView = scrollView,
                    point = point
                )
            ) {
                val urlSpan = customClickableSpanInLocation(
                    point = point,
                    container = container,
                    scrollView = scrollView,
                    view = view
                )
                if (urlSpan != null) {
                    return view
                }
            }
        }
        if (view !is ViewGroup) {
            return null
        }
        val children = view.children
        val foundFromChildren = children
            .map {
                drillToTapTargetLabel(
                    view = it,
                    point = point,
                    container = container,
                    scrollView = scrollView
                )
            }
            .filterNotNull()
        // Return the first found
        return foundFromChildren.firstOrNull()
    }

    /**
     * Builds one hit box per text line that each span covers, then picks the box whose center is
     * nearest the tap. It returns that box's span only if the tap also lands inside the box grown
     * by 20% on each side.
     */
    private fun customClickableSpanInLocation(
        point: LayoutPoint,
        container: ViewGroup,
        scrollView: NestedScrollView,
        view: TextView
    ): CustomClickableSpan? {
        data class PairSpan(val frame: LayoutRect, val span: CustomClickableSpan)

        val spannedString = view.text as SpannedString
        // Only CustomClickableSpan instances are considered; the cast above needs the label text
        // to be a SpannedString, which both callers check first.
        val spans = spannedString.getSpans(0, view.text.length, CustomClickableSpan::class.java)
        val hitBoxes = ArrayList<PairSpan>()
        spans.forEach { span ->
            val start = spannedString.getSpanStart(span)
            val end = spannedString.getSpanEnd(span)
            val r = android.graphics.Rect()
            val layout = view.layout
            val boxLeft = layout.getPrimaryHorizontal(start).toDouble()
            val boxRight = layout.getPrimaryHorizontal(end).toDouble()

            val startLine = layout.getLineForOffset(start)
            val endLine = layout.getLineForOffset(end)
            // A single-line span covers boxLeft to boxRight. In a multi-line span the first line
            // runs from boxLeft to the right edge inside the padding, middle lines run full width,
            // and the last line runs from the left edge to boxRight.
            for (i in startLine..endLine) {
                layout.getLineBounds(i, r)
                // Line bounds are relative to the text itself, so the view's left padding is
                // added to bring them into the view's own coordinates.
                val textLeft = view.paddingLeft
                if (i == startLine) {
                    r.left += (textLeft + boxLeft).toInt()
                } else {
                    r.left += textLeft
                }
                if (startLine == endLine) {
                    r.right = (r.left + boxRight - boxLeft).toInt()
                } else if (i != endLine) {
                    r.right = view.width - view.paddingRight
                } else {
                    r.right = (r.left + boxRight).toInt()
                }

                // Each box is then moved into container coordinates and shifted by the scroll
                // offset, the same way viewContains places a view.
                container.offsetDescendantRectToMyCoords(view, r)
                val rectInContainer = LayoutRect(
                    x = r.left.pxToPoints(),
                    y = r.top.pxToPoints(),
                    width = r.width().pxToPoints(),
                    height = r.height().pxToPoints()
                ).moving(
                    dx = 0.0,
                    dy = scrollView.scrollY.pxToPoints(),
                )
                hitBoxes.add(PairSpan(rectInContainer, span))
            }
        }
        // The distance is measured to box centers, so on a wrapped link the line nearest the tap
        // decides the match.
        val closest = hitBoxes.minByOrNull { (frame, _) ->
            val spanPoint = Point(frame.midX.toInt(), frame.midY.toInt())
            sqrt((spanPoint.x - point.x).pow(2) + (spanPoint.y - point.y).pow(2))
        }
        if (closest != null) {
            // Accept taps slightly outside the span's box
            val frame = closest.frame
            // For example, a box at x 50 that is 100 wide becomes x 30 and 140 wide, and the same
            // growth is applied to height.
            val match = LayoutRect(
                x = frame.x - frame.width * 0.2,
                y = frame.y - frame.height * 0.2,
                width = frame.width + frame.width * 0.4,
                height = frame.height + frame.height * 0.4
            ).contains(point)
            if (match) {
                return closest.span
            }
        }
        return null
    }

    /**
     * The offset carries the absolute frame of the parent, so each child frame is tested in list
     * coordinates. Among hit children, the last one with a tap target wins. If no hit child has
     * one, the item's own display item is returned, even if its tap target is null.
     */
    private fun drillToTapTarget(
        item: PositionedItem,
        point: LayoutPoint,
        offset: LayoutRect,
        depth: Int = 0,
    ): DisplayItem? {
        // Only the offset's origin is used, turning the frame relative to the parent into an
        // absolute frame.
        val frame = item.frame.moving(dx = offset.origin.x, dy = offset.origin.y)
        if (!frame.contains(point)) {
            return null
        }
        val result = item.children
            .map { child ->
                drillToTapTarget(
                    item = child,
                    point = point,
                    offset = frame,
                    depth = depth + 1
                )
            }
            .filterNotNull()
        // Return the last item found, which will likely be the innermost drawn
        val lastItem = result.findLast { item ->
            return@findLast item.tapTarget != null
        }
        return lastItem ?: item.displayItem
    }
}
