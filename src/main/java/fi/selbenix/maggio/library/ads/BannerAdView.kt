/*
 * Wraps one ad container's view in a full-width frame and adds that view as the only child once
 * the container's load or preload callback fires. Height changes of the child are reported through
 * heightChangeListener. Whether the ad is on screen is rechecked on attach, on detach and on every
 * scroll of the view tree. didAppear or didDisappear is sent only when that state flips. dispose
 * and invalidateBanner both release the container and empty the frame, but only dispose also
 * reports a height of 0.
 */
package fi.selbenix.maggio.library.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import fi.selbenix.common.AdViewContainer
import fi.selbenix.maggio.library.standalone.R

@SuppressLint("ViewConstructor")
class BannerAdView(
        context: Context,
        private val adViewContainer: AdViewContainer
) : FrameLayout(context), ViewTreeObserver.OnScrollChangedListener {

    private var onLayoutChangeListener: View.OnLayoutChangeListener? = null
    /**
     * Last visibility state sent to the container. It is reset to false whenever a child is added,
     * so the first visible check sends didAppear.
     */
    private var previousVisibilityStatus: Boolean = false
    var heightChangeListener: ((Int) -> Unit)? = null

    init {
        super.setLayoutParams(LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun load() {
        adViewContainer.load {
            addAdViewAsSubviewIfPossible()
        }
    }

    fun preload() {
        adViewContainer.preload {
            addAdViewAsSubviewIfPossible()
        }
    }

    fun invalidateBanner() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)

        removeAllViews()
    }

    private fun addAdViewAsSubviewIfPossible() {
        // Later load or preload callbacks are ignored while a child is present. A child can only
        // be added again after dispose or invalidateBanner removes the views.
        if (childCount > 0) {
            return
        }

        adViewContainer.view?.let { view ->
            // Check both the real view height and the layout parameters height.
            val layoutParamsHeight = view.layoutParams?.height ?: 0
            val viewHeight = view.height
            // Bottom spacing is added only when the ad has some size. A height of 0 with layout
            // height 0 (or no layout params) gets no padding. WRAP_CONTENT (-2) counts because the
            // final size is not yet known, while MATCH_PARENT (-1) does not.
            if (viewHeight > 1 || layoutParamsHeight > 1 || layoutParamsHeight == LayoutParams.WRAP_CONTENT) {
                setPadding(
                        0,
                        0,
                        0,
                        context.resources.getDimensionPixelSize(R.dimen.m_list_news_vertical_spacing)
                )
            }

            // Drops the listener from an earlier add so heights are not reported twice.
            onLayoutChangeListener?.run { view.removeOnLayoutChangeListener(this) }
            onLayoutChangeListener = object : View.OnLayoutChangeListener {
                private var firstPass = true
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    val currentHeight = bottom - top
                    val previousHeight = oldBottom - oldTop
                    // firstPass makes the first layout report its height even when unchanged. For
                    // example, old 0..0 and new 0..0 still reports 0 once; after that, only real
                    // changes are reported.
                    if (currentHeight != previousHeight || firstPass) {
                        firstPass = false
                        heightChangeListener?.invoke(currentHeight)
                    }
                }
            }

            view.addOnLayoutChangeListener(onLayoutChangeListener)
            previousVisibilityStatus = false
            addView(view)
        }
    }

    private fun forwardVisibilityState() {
        if (childCount == 0) return

        val isVisible = isAdVisible()
        // Only transitions are forwarded. Two scrolls while the ad stays visible send didAppear
        // once.
        if (isVisible == previousVisibilityStatus) return

        if (isVisible) {
            adViewContainer.didAppear()
        } else {
            adViewContainer.didDisappear()
        }

        previousVisibilityStatus = isVisible
    }

    fun dispose() {
        adViewContainer.dispose()
        setPadding(0, 0, 0, 0)
        removeAllViews()
        // Reporting 0 lets the owner collapse the slot; invalidateBanner skips this callback.
        heightChangeListener?.invoke(0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        viewTreeObserver.addOnScrollChangedListener(this)
        forwardVisibilityState()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        viewTreeObserver.removeOnScrollChangedListener(this)
        // Re-evaluated after detaching, so the container can be told the ad is gone.
        forwardVisibilityState()
    }

    override fun onScrollChanged() {
        forwardVisibilityState()
    }

    private fun isAdVisible(): Boolean {
        val globalVisibleRect = Rect()
        // True when any part of the ad view has a global visible rect; with no view, the ad counts
        // as not visible.
        return adViewContainer.view?.getGlobalVisibleRect(globalVisibleRect) ?: false
    }

    /**
     * Only checks that the banner has a parent, not its actual on-screen position.
     */
    fun isInAVisiblePosition(): Boolean = parent != null
}
