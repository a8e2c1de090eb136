package fi.selbenix.maggio.library.paywall

/**
 * Persists the meter's state maps by key; a null map clears the key.
 */
interface MeterDataStore {
    /**
     * Returns null where no map is stored, such as after set(key, null).
     */
    fun get(key: String): Map<String, Any?>?

    fun set(key: String, value: Map<String, Any?>?)
}
