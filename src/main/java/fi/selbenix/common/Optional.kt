/*
 * Holds a nullable value; hasValue is fixed once, at construction.
 */
package fi.selbenix.common

data class Optional<out T>(
    val value: T?
) {

    val hasValue: Boolean =
        value != null

    companion object {
        fun <T> empty(): Optional<T> =
            Optional(value = null)
    }
}
