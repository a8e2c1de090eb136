/*
 * Immutable value type carrying one app identifier string, with data-class equality.
 */
package fi.selbenix.maggio.library.books

data class BooksConfig(
    val appIdentifier: String,
)
