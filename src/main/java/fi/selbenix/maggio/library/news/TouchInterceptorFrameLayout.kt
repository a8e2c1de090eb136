/*
 * A FrameLayout that lets a caller claim quick taps before its children get them. A down event
 * records the time. An up event within three platform tap timeouts goes to tapHandler, and the
 * gesture is intercepted only when that handler returns true.
 */
package fi.selbenix.maggio.library.news

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

class TouchInterceptorFrameLayout @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attributeSet, defStyleAttr) {

    private var startClickTime: Long = 0

    var tapHandler: ((event: MotionEvent?) -> Boolean)? = null

    override fun onInterceptTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            startClickTime = System.currentTimeMillis()
        } else if (event != null && event.action == MotionEvent.ACTION_UP && System.currentTimeMillis() - startClickTime < ViewConfiguration.getTapTimeout() * 3) {
            // A missing handler or a false result gives false, not the superclass answer, so the
            // children keep the event.
            return tapHandler?.invoke(event) == true
        }
        return super.onInterceptTouchEvent(event)
    }
}
