package fi.selbenix.maggio.reader.crosswords

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.ViewGroup

/**
 * Holds the puzzle views of one page in page coordinates. Its children are placed by their
 * controllers when it is laid out; a touch that reaches the container itself (outside every
 * puzzle) takes the focus away from the puzzles and goes on to the page below.
 */
@SuppressLint("ViewConstructor")
class PuzzlesViewContainer(
    context: Context,
    private val onLayoutPuzzles: () -> Unit,
    private val onTouchOutsidePuzzles: () -> Unit
) : ViewGroup(context) {

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Children are not placed here; the callback must lay out each puzzle view, or it is not
        // placed at all.
        onLayoutPuzzles()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN) {
            onTouchOutsidePuzzles()
        }
        // Returning false leaves the gesture unconsumed, so this view gets no further events of it
        // and the touch goes on to the page.
        return false
    }
}
