/*
 * Lets a WebView take part in AndroidX nested scrolling as a child. Every NestedScrollingChild
 * method forwards to one NestedScrollingChildHelper, and onTouchEvent drives the protocol from
 * touch input. A down event starts a vertical nested scroll. Each move first offers its delta to
 * the parent, then passes the adjusted event to WebView, then reports the rest. Up or cancel stops
 * the nested scroll. The touch fields carry state from one event of a gesture to the next, so
 * events must arrive in order, starting with a down.
 */
package fi.selbenix.ads

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebView
import androidx.core.view.NestedScrollingChild
import androidx.core.view.NestedScrollingChildHelper
import androidx.core.view.ViewCompat

/**
 * This `WebView` subclass is able to scroll properly within a nested scrolling parent
 */
@Suppress("unused")
open class NestedScrollWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :

    WebView(
        context,
        attrs,
        defStyleAttr
    ),
    NestedScrollingChild {

    /**
     * Raw y of the previous event, corrected by how far the view shifted in the window, so the
     * next move's delta leaves out that shift.
     */
    private var lastY: Int = 0
    /**
     * Total window shift during the current gesture, reset on ACTION_DOWN. It is added to each
     * copied event so WebView sees coordinates as if the view had stayed put.
     */
    private var nestedOffsetY: Int = 0
    /**
     * Reused output arrays that the helper fills; index 1 holds the vertical value.
     */
    private val scrollOffset = IntArray(2)
    private val scrollConsumed = IntArray(2)
    private val childHelper = NestedScrollingChildHelper(this)

    init {
        // Runs after childHelper exists, because the overridden setter writes to it.
        isNestedScrollingEnabled = true
    }

    override fun dispatchNestedPreScroll(
        dx: Int,
        dy: Int,
        consumed: IntArray?,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow)
    }

    override fun hasNestedScrollingParent(): Boolean {
        return childHelper.hasNestedScrollingParent()
    }

    override fun isNestedScrollingEnabled(): Boolean {
        return childHelper.isNestedScrollingEnabled
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        var result = false
        // Offsets are applied to this copy, so the caller's event is left unchanged.
        val event = MotionEvent.obtain(ev)
        val action = ev.actionMasked

        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0
        }
        // Read before any offset, so lastY and deltaY use the raw position.
        val eventY = event.y.toInt()
        event.offsetLocation(0f, nestedOffsetY.toFloat())

        when (action) {
            MotionEvent.ACTION_MOVE -> {
                // Positive when the finger moves up: lastY 500 and eventY 470 give 30.
                var deltaY = lastY - eventY
                if (dispatchNestedPreScroll(
                        0,
                        deltaY,
                        scrollConsumed,
                        scrollOffset
                    )
                ) {
                    // With deltaY 30, consumed 20 and offset -20, deltaY becomes 10, lastY becomes
                    // eventY + 20, the copy moves down 20, and nestedOffsetY falls by 20.
                    deltaY -= scrollConsumed[1]
                    lastY = eventY - scrollOffset[1]
                    event.offsetLocation(0f, -scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                } else {
                    lastY = eventY
                }
                result = super.onTouchEvent(event)
                // Reports the remaining deltaY as unconsumed. If the view shifts again, the same
                // corrections are applied with the new offset.
                if (dispatchNestedScroll(
                        0,
                        scrollOffset[1],
                        0,
                        deltaY,
                        scrollOffset
                    )
                ) {
                    event.offsetLocation(0f, scrollOffset[1].toFloat())
                    nestedOffsetY += scrollOffset[1]
                    lastY -= scrollOffset[1]
                }
            }
            MotionEvent.ACTION_DOWN -> {
                result = super.onTouchEvent(event)
                lastY = eventY
                // Starts the nested scroll that the later pre-scroll and scroll dispatches depend
                // on.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                result = super.onTouchEvent(event)
                stopNestedScroll()
            }
            else -> result = super.onTouchEvent(event)
        }

        return result
    }

    override fun startNestedScroll(axes: Int): Boolean {
        return childHelper.startNestedScroll(axes)
    }

    override fun stopNestedScroll() {
        childHelper.stopNestedScroll()
    }

    override fun dispatchNestedFling(
        velocityX: Float,
        velocityY: Float,
        consumed: Boolean
    ): Boolean {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed)
    }

    override fun dispatchNestedPreFling(velocityX: Float, velocityY: Float): Boolean {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY)
    }

    override fun dispatchNestedScroll(
        dxConsumed: Int,
        dyConsumed: Int,
        dxUnconsumed: Int,
        dyUnconsumed: Int,
        offsetInWindow: IntArray?
    ): Boolean {
        return childHelper.dispatchNestedScroll(
            dxConsumed,
            dyConsumed,
            dxUnconsumed,
            dyUnconsumed,
            offsetInWindow
        )
    }

    override fun setNestedScrollingEnabled(enabled: Boolean) {
        childHelper.isNestedScrollingEnabled = enabled
    }
}
