package fi.selbenix.maggio.library.ui

import fi.selbenix.editions.internal.catalog.CatalogEntry

/**
 * A [List] of [CatalogEntry]s under a single title.
 */
data class CatalogEntryGroup(val title: String, val issues: List<CatalogEntry>)
