/*
 * Pairs an optional edition with a completion signal: complete() launches a coroutine in the given
 * scope that emits Unit on completedFlow.
 */
package fi.selbenix.maggio.library.editions

import fi.selbenix.editions.Edition
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

class RequestCompletable(val edition: Edition?, private val scope: CoroutineScope) {
    /**
     * It has no replay or buffer, so an emission made while nothing collects is lost.
     */
    private val mutableCompletedFlow = MutableSharedFlow<Unit>()
    val completedFlow = mutableCompletedFlow.asSharedFlow()

    fun complete() {
        scope.launch {
            mutableCompletedFlow.emit(Unit)
        }
    }
}
