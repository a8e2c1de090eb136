/*
 * Shows fragments and plain views inside one container view, using the supplied fragment manager
 * for transactions. presentFragment and pushFragment record back-stack entries, but
 * presentModalFragment does not. closeFragment removes a fragment immediately and then fires a
 * one-shot close callback. A back-stack listener registered at construction tells visible
 * TabVisibility fragments they are visible again once the stack empties. removeView and showView
 * attach or detach views directly in the container.
 */
package fi.selbenix.maggio.library.ui

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import fi.selbenix.common.privacypolicy.CmpPresentationHelper
import fi.selbenix.common.ui.tabbar.TabVisibility
import fi.selbenix.maggio.library.standalone.R

internal class FragmentPresenter(private val containerViewId: Int, private val containerView: ViewGroup, private val fragmentManager: FragmentManager) : CmpPresentationHelper {
    companion object {
        fun closeFragment(fragmentManager: FragmentManager, fragment: Fragment) {
            val transaction = fragmentManager.beginTransaction()
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
            transaction.remove(fragment)
            // commitNow applies the removal synchronously, without touching the back stack.
            transaction.commitNow()
        }
    }

    /**
     * Cleared after each close, so it runs at most once per assignment.
     */
    var closeCallback: (() -> Unit)? = null

    init {
        val tabVisibilityListener = FragmentManager.OnBackStackChangedListener {
            if (fragmentManager.backStackEntryCount == 0) {
                for (fragment in fragmentManager.fragments.filter { it.isVisible }) {
                    if (fragment is TabVisibility) {
                        fragment.onTabVisibilityChanged(true)
                    }
                }
            }
        }
        fragmentManager.addOnBackStackChangedListener(tabVisibilityListener)
    }

    fun isPresentingFragment(): Boolean {
        // Counts any child of the container, whether it is a fragment view or one added by
        // showView.
        return containerView.childCount > 0
    }

    fun closeFragment(fragment: Fragment) {
        closeFragment(fragmentManager, fragment)
        closeCallback?.invoke()
        closeCallback = null
    }

    fun popFragment() {
        fragmentManager.popBackStack()
    }

    fun presentFragment(fragment: Fragment, tag: String) {
        fragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(containerViewId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /**
     * With no back-stack entry, popFragment will not undo this replacement.
     */
    fun presentModalFragment(fragment: Fragment, tag: String) {
        fragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .replace(containerViewId, fragment, tag)
            .commit()
    }

    /**
     * Unlike replace, add keeps the fragment already in the container beneath the new one.
     */
    fun pushFragment(fragment: Fragment, tag: String) {
        fragmentManager
            .beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .setCustomAnimations(R.anim.m_slide_fade_in_up, R.anim.m_fade_out, R.anim.m_fade_in, R.anim.m_slide_out_down)
            .add(containerViewId, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    override fun removeView(view: View) {
        if (view.parent != null) {
            containerView.removeView(view)
        }
    }

    override fun showView(view: View) {
        // Only unparented views are added, since addView throws for a view that already has a
        // parent.
        if (view.parent == null) {
            view.layoutParams = ViewGroup.LayoutParams(0, 0)
            view.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            view.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            view.bringToFront()
            view.requestLayout()
            containerView.addView(view)
        }
    }
}
