package fi.selbenix.maggio.library.model

/**
 * Configuration for a special tab.
 *
 * @param title Optional tab title
 * @param pinning Defines the tab pinning behavior
 */
data class SpecialTabConfig(val title: String?, val pinning: Int)
