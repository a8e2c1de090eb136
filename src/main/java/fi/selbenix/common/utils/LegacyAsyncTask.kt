package fi.selbenix.common.utils

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executor

/**
 * What AsyncTask did: the background part runs on the executor, then the post part runs on the
 * main thread with the background part's result. The Java callers' Unit lambdas return null.
 */
object LegacyAsyncTask {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun <T> asyncTask(background: () -> T, post: (T) -> Unit, executor: Executor) {
        // If background throws, the exception stays on the executor and post never runs.
        executor.execute {
            val result = background()
            mainHandler.post { post(result) }
        }
    }

    @JvmStatic
    fun voidAsyncTask(background: () -> Unit, post: () -> Unit, executor: Executor) {
        // Unit is passed through as the result, and post ignores it.
        asyncTask<Unit?>(background, { post() }, executor)
    }

    @JvmStatic
    fun voidAsyncTask(background: () -> Unit, executor: Executor) {
        // There is no post step, so nothing reaches the main thread.
        executor.execute { background() }
    }
}
