/*
 * Forwards each Boolean result unchanged to the wrapped callback function.
 */
package fi.selbenix.maggio.library

internal class AppConfigUpdateCallback(private val callback: Function1<Boolean, Unit>) : Function1<Boolean, Unit> {
    override fun invoke(it: Boolean) {
        callback(it)
    }
}
