package fi.selbenix.common

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * Runs each task on the main thread, always posted, so a task never runs inside its caller even
 * when that caller is on the main thread.
 */
object UiThreadExecutor : Executor {
    /**
     * Bound to the main looper, so execute can be called from any thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}
