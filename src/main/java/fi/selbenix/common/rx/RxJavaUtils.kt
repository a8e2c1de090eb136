package fi.selbenix.common.rx

import fi.selbenix.common.Log
import fi.selbenix.rxjava.exceptions.UndeliverableException
import fi.selbenix.rxjava.plugins.RxJavaPlugins

object RxJavaUtils {
    /**
     * Errors that RxJava cannot deliver, because the subscriber is already gone, are only logged;
     * any other error goes to the thread's uncaught exception handler as before.
     */
    fun setUndeliverableExceptionHandler() {
        RxJavaPlugins.setErrorHandler { error ->
            if (error is UndeliverableException) {
                Log.warn(error)
            } else {
                val thread = Thread.currentThread()
                // A thread with no handler of its own gets its group's, which passes the error on
                // to the default handler.
                thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
            }
        }
    }
}
