/*
 * Drives one crossword: it owns the puzzle view and replaces its view model with a new one from
 * each transition method, then pushes that model to the view. View events such as taps,
 * characters, back and orientation arrive through PuzzleViewListener. Focus and first-entry events
 * go out to a weakly held listener. Saved state is requested once at construction and written
 * after each character change.
 */
package fi.selbenix.maggio.reader.crosswords

import android.content.Context
import java.lang.ref.WeakReference

class PuzzleController(context: Context, val model: CrosswordsModel, val scale: Float, private val store: PuzzleStore) : PuzzleViewListener {
    val view: PuzzleView
    private val puzzleViewHighlightCoordinator: PuzzleViewHighlightCoordinator

    interface PuzzleControllerListener {
        fun onFocusReceived(controller: PuzzleController)
        fun userDidEnterFirstCharacter(puzzleController: PuzzleController)
    }

    private var listener: WeakReference<PuzzleControllerListener>? = null
    var viewModel: PuzzleViewModel

    init {
        viewModel = PuzzleViewModel(model, scale)

        view = PuzzleView(context, viewModel)

        puzzleViewHighlightCoordinator = PuzzleViewHighlightCoordinator(view, context)
        view.setListener(this)
        loadState()
    }

    private fun loadState() {
        // The loaded model replaces the current one and is pushed to the view.
        store.loadState(viewModel) { puzzleViewModel ->
            viewModel = puzzleViewModel
            view.update(viewModel)}
    }

    private fun goNextFrom(boxViewID: String) {
        val box = viewModel.boxViewModels[boxViewID] ?: return

        // The neighbour follows the current orientation; when there is none, the active box does
        // not move.
        val nextIdx = model.boxes[box.idx].nextNeighbor(viewModel.orientation) ?: return
        val nextId = model.boxes[nextIdx].id

        viewModel = viewModel.modelWithBoxActivated(nextId)
        view.update(viewModel)
    }

    private fun goPreviousFrom(boxViewID: String) {
        val box = viewModel.boxViewModels[boxViewID] ?: return

        val nextIdx = model.boxes[box.idx].prevNeighbor(viewModel.orientation) ?: return
        val nextId = model.boxes[nextIdx].id

        viewModel = viewModel.modelWithBoxActivated(nextId)
        view.update(viewModel)
    }

    override fun boxTapped(boxViewID: String) {
        val newViewModel = viewModel.modelWithBoxTapped(boxViewID)
        viewModel = newViewModel
        view.update(viewModel)
        // Tapping makes this puzzle the focused one, and the page manager then clears focus in the
        // other puzzles.
        listener?.get()?.onFocusReceived(this)
    }

    override fun charChanged(boxViewID: String, char: String) {
        // Only a visible character advances; clearing a box (empty text) or typing a space keeps
        // the cursor in place.
        val shouldGoNext = char.isNotEmpty() && !char.isBlank()
        val newViewModel = viewModel.modelWithCharChange(boxViewID, char)
        viewModel = newViewModel
        // Saved before moving on, so the stored model carries the new character.
        saveState()

        if (shouldGoNext) {
            goNextFrom(boxViewID)
        }

        view.update(viewModel)
    }

    fun clearFocus() {
        viewModel = viewModel.modelWithNoFocus()
        view.update(viewModel)
    }

    override fun goBack() {
        val activeBoxID = viewModel.activeBoxView?.id ?: return
        goPreviousFrom(activeBoxID)
    }

    fun layoutView() {
        view.layout(
            viewModel.rect.left,
            viewModel.rect.top,
            viewModel.rect.right,
            viewModel.rect.bottom)
    }

    /**
     * Stored weakly so the controller does not keep its listener alive.
     */
    fun setListener(listener: PuzzleControllerListener?) {
        when (listener) {
            null -> this.listener = null
            else -> this.listener = WeakReference(listener)
        }
    }

    override fun switchOrientation() {
        val activeBoxId = viewModel.activeBoxView?.id ?: return
        // The orientation change reuses the tap transition on the box that is already active.
        viewModel = viewModel.modelWithBoxTapped(activeBoxId)
        view.update(viewModel)
    }

    private fun saveState() {
        // A missing stored state means this is the first character entered for this puzzle, so the
        // first-entry callback and the interaction flag fire only then; the state is saved in
        // either case.
        store.exists { exists ->
            if (!exists) {
                listener?.get()?.userDidEnterFirstCharacter(this)
                puzzleViewHighlightCoordinator.userHasInteractedWithPuzzles()
            }
            store.saveState(viewModel)
        }
    }

    fun didAppear() {
        puzzleViewHighlightCoordinator.opportunityToHighlight()
    }
}
