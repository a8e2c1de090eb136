/*
 * Lays out a ViewPager below an AppBarLayout in a CoordinatorLayout. Whenever the app bar moves or
 * resizes, it also pushes the m_delete_items_toolbar inside each page up by the app bar's current
 * bottom edge. CoordinatorLayout calls onDependentViewChanged on every dependency change, and the
 * override adjusts the toolbar margins before passing the call on to the superclass for its normal
 * offsetting.
 */
package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.children
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout

import fi.selbenix.maggio.library.standalone.R

/**
 * Class to control the layout of [ViewPager] with [AppBarLayout] in a [CoordinatorLayout].
 *
 */
class ViewPagerScrollingBehavior
@JvmOverloads
constructor(context: Context, set: AttributeSet? = null) : AppBarLayout.ScrollingViewBehavior(context, set) {
    /**
     * @see [AppBarLayout.ScrollingViewBehavior.onDependentViewChanged]
     */
    override fun onDependentViewChanged(parent: CoordinatorLayout, child: View,
                                        dependency: View): Boolean {
        if (dependency is AppBarLayout && child is ViewPager) {
            val children: Sequence<View> = child.children
            children.forEach {
                // findViewById searches each page and its descendants, so pages without the
                // toolbar return null and are skipped.
                val toolbar = it.findViewById<View>(R.id.m_delete_items_toolbar)
                toolbar?.run {
                    val params = this.layoutParams as? FrameLayout.LayoutParams
                    // The margin tracks the app bar's bottom edge, so an app bar ending at 168 px
                    // gives the toolbar a 168 px bottom margin.
                    val bottomMargin = dependency.bottom
                    val layoutParams: FrameLayout.LayoutParams? = params?.apply {
                        this.bottomMargin = bottomMargin
                    }
                    // Reassigning the params, rather than only mutating them, makes the view
                    // request a new layout so the new margin is applied.
                    this.layoutParams = layoutParams
                }
            }
            super.onDependentViewChanged(parent, child, dependency)
            // Both branches report false whatever the superclass returns.
            return false
        }
        super.onDependentViewChanged(parent, child, dependency)
        return false
    }
}
