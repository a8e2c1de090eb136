package fi.selbenix.common.async

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import fi.selbenix.common.interfaces.RunnableQueue
import fi.selbenix.common.utils.HandlerExtensionsKt

/**
 * Makes [RunnableQueue]s that run their runnables on the handler's looper, the main looper by
 * default. Each queue posts under a token of its own.
 */
class RunnableHandlerQueue(private val handler: Handler = Handler(Looper.getMainLooper())) {
    fun newQueue(): RunnableQueue = object : RunnableQueue {
        // A token of its own keeps this queue's posts apart from other queues on the same handler.
        private val token = Any()

        override fun post(runnable: Runnable) {
            postDelayed(0, runnable)
        }

        override fun postDelayed(delayMillis: Long, runnable: Runnable) {
            // postAtTime counts in uptimeMillis, the clock Handler uses, so time in deep sleep
            // does not count toward the delay.
            HandlerExtensionsKt.postAtTime(handler, SystemClock.uptimeMillis() + delayMillis, token) { runnable.run() }
        }
    }
}
