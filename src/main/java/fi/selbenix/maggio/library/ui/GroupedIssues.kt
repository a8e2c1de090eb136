/*
 * Holds two catalog entry groups; either one may be null.
 */
package fi.selbenix.maggio.library.ui

internal data class GroupedIssues(val firstGroup: CatalogEntryGroup?, val secondGroup: CatalogEntryGroup?)
