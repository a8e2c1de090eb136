package fi.selbenix.maggio.library.util

import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Waits for a file that is still being fetched: its path is checked on executor every
 * [POLL_INTERVAL_MILLIS] until the file exists, then onFileAppeared runs once on callbackExecutor.
 * Checking stops after [TIMEOUT_MILLIS] if the file never appears.
 */
class LocalFileObserver(
    private val filePath: String,
    private val executor: ScheduledExecutorService,
    private val callbackExecutor: Executor,
    private val onFileAppeared: () -> Unit,
) {
    // Readers of the waiting stream give up after a minute, so checking stops then too.
    private val deadline = System.currentTimeMillis() + TIMEOUT_MILLIS

    init {
        scheduleCheck()
    }

    private fun scheduleCheck() {
        executor.schedule({
            if (File(filePath).exists()) {
                callbackExecutor.execute { onFileAppeared() }
            } else if (System.currentTimeMillis() < deadline) {
                scheduleCheck()
            }
        }, POLL_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
    }

    private companion object {
        const val POLL_INTERVAL_MILLIS = 100L
        const val TIMEOUT_MILLIS = 60_000L
    }
}
