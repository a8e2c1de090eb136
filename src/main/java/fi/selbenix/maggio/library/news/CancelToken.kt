/*
 * One-shot cancellation flag with a single callback. Cancelling runs the callback once and drops
 * it; later cancels do nothing. Equality and hashCode use randomValue only.
 */
package fi.selbenix.maggio.library.news

import kotlin.random.Random

internal class CancelToken(
    private val randomValue: Int = Random.nextInt(),
) {
    private var whenCancelled: (() -> Unit)? = null

    var isCancelled: Boolean = false
        private set

    fun cancel() {
        if (isCancelled) return
        isCancelled = true
        whenCancelled?.invoke()
        whenCancelled = null
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CancelToken

        return randomValue == other.randomValue
    }

    /**
     * Replaces any earlier callback; a callback set after cancellation never runs.
     */
    fun whenCancelled(completion: () -> Unit) {
        this.whenCancelled = completion
    }

    override fun hashCode(): Int {
        return randomValue
    }
}
