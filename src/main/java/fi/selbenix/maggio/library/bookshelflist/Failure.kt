/*
 * Failures are Throwables tagged with the Operation that failed. Each subclass builds its message
 * from a wrapped exception, an HTTP status or a fixed text.
 */
package fi.selbenix.maggio.library.bookshelflist

sealed class Failure(val operation: Operation) : Throwable() {
    class NetworkError(
        operation: Operation,
        exception: Throwable
    ) : Failure(operation) {

        /**
         * Uses the localized message first, then the plain message, then a fixed fallback when
         * both are null.
         */
        override val message: String? =
            exception.localizedMessage ?: exception.message ?: "NetworkError: Unknown error"
    }

    class BadStatus(
        operation: Operation,
        val status: Int
    ) : Failure(operation) {

        override val message: String? = "Http: $status"
    }

    class BadData(
        operation: Operation,
        val exception: Throwable
    ) : Failure(operation) {
        override val message: String? =
            exception.localizedMessage ?: exception.message ?: "Bad Data: Unknown error"
    }

    /**
     * Does not override message, so it stays null because no message reaches the Throwable
     * constructor.
     */
    class AuthenticationRequired(operation: Operation) : Failure(operation)

    class TooManyOperations(operation: Operation) : Failure(operation) {
        override val message: String? = "Too many operations"
    }

    class Unknown(
        operation: Operation,
        exception: Throwable
    ) : Failure(operation) {
        override val message: String =
            exception.localizedMessage ?: exception.message ?: "Unknown error"
    }
}
