package fi.selbenix.common

/**
 * Whether this process runs with alpha (debug mode) features; set from a verified debug-mode token
 * and kept in memory only.
 */
object AlphaBuildSettings {
    /**
     * Volatile so a change made on one thread is seen by readers on other threads; every process
     * starts with false.
     */
    @Volatile
    private var alphaBuild: Boolean = false

    @JvmStatic
    fun isAlphaBuild(): Boolean = alphaBuild

    @JvmStatic
    fun setIsAlphaBuild(isAlphaBuild: Boolean) {
        alphaBuild = isAlphaBuild
    }
}
