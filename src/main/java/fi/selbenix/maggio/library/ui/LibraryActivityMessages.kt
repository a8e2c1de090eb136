package fi.selbenix.maggio.library.ui

/**
 * Message codes handled by LibraryActivityHandler.
 */
enum class LibraryActivityMessages(val value: Int) {
    /**
     * value is the integer code sent to the handler; codes must stay distinct.
     */
    MSG_OPEN_ISSUE(1),
}
