package fi.selbenix.common

/**
 * Soft assertions for layout and feed code: a failure is logged with the stack, and throws only
 * when hard assertions are on.
 */
object RAssert {
    @JvmStatic
    @Volatile
    var hardAssertionsEnabled: Boolean = false

    @JvmStatic
    fun assert(condition: Boolean) {
        if (!condition) {
            // With hard assertions on, the failure throws before anything is logged.
            if (hardAssertionsEnabled) {
                throw AssertionError("Assertion failure!")
            }
            Log.error { "Assertion failure!" }
            DebugUtils.printStackTrace(2)
        }
    }
}
