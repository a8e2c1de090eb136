package fi.selbenix.maggio.library.notifications

/**
 * Kind of a push registration request sent by [NotificationRequestHandler].
 */
enum class RequestType {
    /**
     * Renaming an entry changes its name() and valueOf results.
     */
    REGISTER,
    DEREGISTER,
}
