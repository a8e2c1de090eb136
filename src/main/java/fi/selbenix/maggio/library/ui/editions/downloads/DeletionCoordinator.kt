/*
 * Tracks edit mode and a set of selected editions, deletes selected editions through
 * EditionsDeleter, and publishes the selection on a shared flow. Each change to the selection
 * launches a coroutine in the given scope that emits the current selected set.
 */
package fi.selbenix.maggio.library.ui.editions.downloads

import fi.selbenix.editions.Edition
import fi.selbenix.maggio.library.editions.EditionsDeleter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

public class DeletionCoordinator(
    private val editionsDeleter: EditionsDeleter,
    private val scope: CoroutineScope,
) {

    private val selectedEditionsMutableFlow = MutableSharedFlow<Set<Edition>>()
    public val selectedEditionsFlow: SharedFlow<Set<Edition>> = selectedEditionsMutableFlow.asSharedFlow()

    public var isInEditMode: Boolean = false
        private set

    private val mutableSelectedEditions = mutableSetOf<Edition>()
    public val selectedEditions: Set<Edition>
        get() = mutableSelectedEditions

    /**
     * Only an empty list has side effects: it leaves edit mode and clears and re-emits the
     * selection. A non-empty list just replaces the list that toggleSelectAllEditions selects
     * from.
     */
    public var allEditions: List<Edition> = listOf()
        set(value) {
            field = value
            if (allEditions.isEmpty()) {
                isInEditMode = false
                mutableSelectedEditions.clear()
                scope.launch {
                    selectedEditionsMutableFlow.emit(selectedEditions)
                }
            }
        }

    /**
     * Entering and leaving edit mode both clear the selection, so each mode starts with nothing
     * selected.
     */
    private fun setIsInEditMode(isInEditMode: Boolean) {
        this.isInEditMode = isInEditMode
        mutableSelectedEditions.clear()
        scope.launch {
            selectedEditionsMutableFlow.emit(selectedEditions)
        }
    }

    /**
     * Starts one coroutine per selected edition. Each coroutine removes its edition and emits only
     * after its own deletion call returns, so the selection shrinks one edition at a time.
     */
    public fun deleteSelectedEditions() {
        selectedEditions.forEach { edition ->
            scope.launch {
                editionsDeleter.deleteEdition(edition)
                mutableSelectedEditions.remove(edition)
                selectedEditionsMutableFlow.emit(selectedEditions)
            }
        }
    }

    public fun toggleEditionSelection(edition: Edition) {
        if (mutableSelectedEditions.contains(edition)) {
            mutableSelectedEditions.remove(edition)
        } else {
            mutableSelectedEditions.add(edition)
        }
        scope.launch {
            selectedEditionsMutableFlow.emit(selectedEditions)
        }
    }

    /**
     * Selects all when nothing is selected and clears otherwise. For example, with three editions
     * and one selected, a call clears the selection instead of selecting the other two.
     */
    public fun toggleSelectAllEditions() {
        if (mutableSelectedEditions.isEmpty()) {
            mutableSelectedEditions.addAll(allEditions)
        } else {
            mutableSelectedEditions.clear()
        }

        scope.launch {
            selectedEditionsMutableFlow.emit(selectedEditions)
        }
    }

    public fun disableEditMode() {
        setIsInEditMode(false)
    }

    public fun enableEditMode() {
        setIsInEditMode(true)
    }

}
