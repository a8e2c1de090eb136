package fi.selbenix.maggio.library.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

import fi.selbenix.common.Log

class CustomViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {
    /**
     * Logs and swallows exceptions thrown by the underlying view pager.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // If the underlying pager throws, it is treated as not intercepting, so the touch falls
        // through to the children and is not lost.
        return try {
            super.onInterceptTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
            false
        }
    }

    /**
     * Logs and swallows exceptions thrown by the underlying view pager.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // If handling throws, false is returned, so the event counts as unconsumed and the gesture
        // does not crash the app.
        return try {
            super.onTouchEvent(event)
        } catch (e: Exception) {
            Log.error(e)
            false
        }
    }
}
