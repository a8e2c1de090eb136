package fi.selbenix.common

object DebugUtils {
    /**
     * Logs the current thread's stack, leaving out the innermost skipFrames frames above this call;
     * printStackTrace(1) starts at the caller, printStackTrace(2) at the caller's caller.
     */
    @JvmStatic
    fun printStackTrace(skipFrames: Int) {
        // Frame 0 of a new Throwable is this method itself.
        val frames = Throwable().stackTrace.drop(skipFrames)
        // A skipFrames larger than the stack logs only the header; drop above rejects a negative
        // count.
        Log.log(2, frames.joinToString("\n\tat ", prefix = "Stack trace:\n\tat "), null, 1)
    }
}
