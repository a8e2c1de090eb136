package fi.selbenix.editions.internal

import fi.selbenix.common.interfaces.Cancelable

/**
 * Handle of a request that failed before it started; there is nothing left to cancel.
 */
internal class ErrorCancelable : Cancelable {
    override fun cancel() {
    }

    /**
     * Always true, so callers see the request as already ended.
     */
    override fun isCanceled(): Boolean = true
}
