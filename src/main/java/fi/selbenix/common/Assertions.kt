package fi.selbenix.common

import android.os.Looper

/**
 * Runtime checks of the app's own invariants. A failed check is logged and reported through the
 * assertion callback; with hard assertions on (RAssert.hardAssertionsEnabled) it throws an
 * AssertionError instead.
 */
object Assertions {
    /**
     * Volatile so a callback set on one thread is seen by checks failing on any thread.
     */
    @Volatile
    private var assertionCallback: (() -> Unit)? = null

    @JvmStatic
    fun setAssertionCallback(callback: () -> Unit) {
        assertionCallback = callback
    }

    @JvmStatic
    fun assertTrue(condition: Boolean) {
        if (!condition) {
            fail("Assertion failure!")
        }
    }

    @JvmStatic
    fun assertMainThread() {
        if (!isMainThread()) {
            fail("Expected to be on the main thread, was on ${Thread.currentThread().name}")
        }
    }

    @JvmStatic
    fun assertNotMainThread() {
        if (isMainThread()) {
            fail("Expected not to be on the main thread")
        }
    }

    /**
     * Compares threads, so this also works on threads that have no Looper.
     */
    private fun isMainThread(): Boolean =
        Looper.getMainLooper().thread === Thread.currentThread()

    private fun fail(message: String) {
        val error = AssertionError(message)
        // With hard assertions on, the throw comes first, so there is no log and no callback.
        if (RAssert.hardAssertionsEnabled) {
            throw error
        }
        // The error goes along so the log carries the stack of the failing check.
        Log.log(2, message, error, 2)
        assertionCallback?.invoke()
    }
}
