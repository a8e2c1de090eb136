package fi.selbenix.maggio.library

import fi.selbenix.common.promise.ProviderSingleWrapper

/**
 * Process-wide flags; mainActivityShown is set the first time the library screen shows.
 */
object HelperProvider {
    val mainActivityShown = ProviderSingleWrapper<Boolean>()
}
