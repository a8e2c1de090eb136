package fi.selbenix.maggio.library.paywall

/**
 * Runs a function once after a delay in milliseconds.
 */
interface ScheduledRunner {
    /**
     * The function runs once, and nothing here cancels a scheduled run.
     */
    fun schedule(delayMillis: Long, function: () -> Unit)
}
