package fi.selbenix.maggio.library.util

import fi.selbenix.richiefetch.Fetch

/**
 * The app's file fetcher, set once at startup; null before that.
 */
object FetchHolder {
    /**
     * Callers must handle null when used before startup sets it.
     */
    var fetch: Fetch? = null
}
