/*
 * Holds a date format pattern string and a flag for localizing it.
 */
package fi.selbenix.common.appconfig.n3k

data class DateFormat(
    val pattern: String,
    val localize: Boolean
)
