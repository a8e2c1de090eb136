package fi.selbenix.maggio.library.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import fi.selbenix.maggio.library.standalone.databinding.MScrollIndicatorViewBinding

/**
 * Thin bar under the article top bar: the width is split into one segment per page and the
 * indicator covers the current page's segment, sliding along while the user pans between pages.
 */
class ToolbarScrollIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {
    private val binding = MScrollIndicatorViewBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * With 0 steps the indicator width is 0, so nothing is drawn.
     */
    private var numSteps = 0
    private var position = 0f

    fun setNumSteps(numSteps: Int) {
        this.numSteps = numSteps
        updateIndicator()
    }

    fun setCurrentStep(step: Int) {
        position = step.toFloat()
        updateIndicator()
    }

    /**
     * Index -1 stands for a page outside the steps (an ad); the indicator then stays on the other
     * page.
     */
    fun setScrollIndicatorProgress(percent: Float, fromIndex: Int, toIndex: Int) {
        // Example: from 2 to 3 at 0.25 gives 2.25; with 4 steps on 400px that is a 100px indicator
        // shifted 225px.
        position = when {
            // Both indices outside the steps leave the indicator where it is.
            fromIndex < 0 && toIndex < 0 -> return
            fromIndex < 0 -> toIndex.toFloat()
            toIndex < 0 -> fromIndex.toFloat()
            else -> fromIndex + (toIndex - fromIndex) * percent
        }
        updateIndicator()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the width change triggers a new layout after the current pass rather than
        // during it.
        post { updateIndicator() }
    }

    private fun updateIndicator() {
        val indicator = binding.mScrollIndicator
        // Integer division leaves a remainder: 400px over 3 steps gives 133px segments and 1px
        // unused.
        val segmentWidth = if (numSteps > 0) width / numSteps else 0
        val params = indicator.layoutParams
        // Layout params are reassigned only on change, so scroll frames do not each request a
        // layout.
        if (params.width != segmentWidth) {
            params.width = segmentWidth
            indicator.layoutParams = params
        }
        indicator.translationX = position * segmentWidth
    }
}
