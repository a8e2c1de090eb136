/*
 * Runs block, returning null, and logging if asked, on any Throwable.
 */
package fi.selbenix.common

fun <T> tryCatch(logErrors: Boolean = true, block: () -> T): T? =
    try {
        block()
    } catch (throwable: Throwable) {
        if (logErrors) {
            Log.warn(throwable)
        }
        null
    }
