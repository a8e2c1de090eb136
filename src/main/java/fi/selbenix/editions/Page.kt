package fi.selbenix.editions

/**
 * Page is a collection of editions.
 */
public data class Page(
    val hasNext: Boolean,
    val editions: List<Edition>
)
