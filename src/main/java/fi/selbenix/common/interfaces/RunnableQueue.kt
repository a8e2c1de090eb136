package fi.selbenix.common.interfaces

/**
 * Runs posted runnables one after another on the thread that backs the queue.
 */
interface RunnableQueue {
    fun post(runnable: Runnable)

    /**
     * The delay counts from the call; post uses 0.
     */
    fun postDelayed(delayMillis: Long, runnable: Runnable)
}
