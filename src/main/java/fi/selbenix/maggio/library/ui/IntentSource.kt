package fi.selbenix.maggio.library.ui

/**
 * Where the data of a library intent came from: a push notification or a universal link.
 */
enum class IntentSource {
    /**
     * Lets intent handling tell a push notification apart from a universal link.
     */
    NOTIFICATION,
    UNIVERSAL_LINK,
}
