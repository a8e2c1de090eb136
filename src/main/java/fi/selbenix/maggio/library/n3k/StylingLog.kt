/*
 * Writes leveled log messages and appends to each one a stack of key-value context maps that
 * callers push and pop around their work. Each public method maps to a numeric level, from error
 * at 2 to verbose at 6. Messages go to the common Log, or to standard output when logging is off.
 */
package fi.selbenix.maggio.library.n3k

import fi.selbenix.common.Log

class StylingLog(private val useLogging: Boolean = true) {
    private var context: MutableList<Map<String, Any?>>

    // Messages with a level above this one are dropped
    private var level = 5

    init {
        context = mutableListOf()
    }

    private fun log(level: Int, message: String, throwable: Throwable?, scopedContext: Map<String, Any?>? = null) {
        // With the level fixed at 5, verbose messages are dropped and all other levels pass.
        if (level > this.level) return

        // Copies the context under the lock, so pushes and pops on other threads cannot change it
        // while the message is formatted.
        val combinedContext = synchronized(this) {
            scopedContext
                ?.let { context + it }
                ?: context.toList()
        }

        // For context [{a=1}, {b=2}] this yields "a: 1, b: 2", which is added to the message after
        // a space.
        val contextLines = combinedContext.flatMap { it.entries }.map { (key, value) -> "$key: $value" }.joinToString()

        val message = if (contextLines.isNotEmpty()) {
            "$message $contextLines"
        } else {
            message
        }

        if (useLogging) {
            fi.selbenix.common.Log.log(level, message, throwable, 1)
        } else {
            val throwableMessage = throwable?.toString() ?: ""
            print("$level: $message$throwableMessage")
        }
    }

    fun addContext(map: Map<String, Any?>) {
        synchronized(this) { context.add(map) }
    }

    fun addContextKey(key: String, value: Any) = addContext(mapOf(key to value))

    fun clearContext() {
        synchronized(this) { context.clear() }
    }

    fun contextContains(predicate: (String, Any?) -> Boolean): Boolean =
        context.any { it.any { (key, value) ->
            predicate(key, value)
        } }

    fun debug(message: String, throwable: Throwable? = null, scopedContext: Map<String, Any?>? = null) {
        log(5, message, throwable, scopedContext)
    }

    fun error(message: String, throwable: Throwable? = null, scopedContext: Map<String, Any?>? = null) {
        log(2, message, throwable, scopedContext)
    }

    fun info(message: String, throwable: Throwable? = null, scopedContext: Map<String, Any?>? = null) {
        log(4, message, throwable, scopedContext)
    }

    fun popContext() {
        synchronized(this) {
            // Popping an empty stack does nothing.
            if (context.isNotEmpty()) context.removeLast()
        }
    }

    fun verbose(message: String, throwable: Throwable? = null, scopedContext: Map<String, Any?>? = null) {
        log(6, message, throwable, scopedContext)
    }

    fun warn(message: String, throwable: Throwable? = null, scopedContext: Map<String, Any?>? = null) {
        log(3, message, throwable, scopedContext)
    }
}
