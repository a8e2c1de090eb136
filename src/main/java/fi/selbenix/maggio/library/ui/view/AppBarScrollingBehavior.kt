/*
 * An AppBarLayout behavior whose nested pre-scroll handling can be switched off at runtime through
 * hideBarOnScroll.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.google.android.material.appbar.AppBarLayout

// Exposes hiding the AppBarLayout when scrolling.
class AppBarScrollingBehavior @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    var hideBarOnScroll: Boolean = true,
) : AppBarLayout.Behavior(context, attrs) {

    override fun onNestedPreScroll(
        coordinatorLayout: CoordinatorLayout,
        child: AppBarLayout,
        target: View,
        dx: Int,
        dy: Int,
        consumed: IntArray,
        type: Int
    ) {
        // When false, the base behavior skips the pre-scroll pass, consumed stays unchanged and
        // the scrolling child gets all of dy.
        if (hideBarOnScroll) {
            super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type)
        }
    }
}
