package fi.selbenix.maggio.library.news

/**
 * Describes the versions of the news access configuration.
 */
sealed class NewsAccessConfig {
    /**
     * Version 1. Contains the access entitlements.
     */
    data class Version1(val accessEntitlements: List<String>) : NewsAccessConfig()

    /**
     * Version 2. Does not contain access information.
     */
    object Version2 : NewsAccessConfig()

}
