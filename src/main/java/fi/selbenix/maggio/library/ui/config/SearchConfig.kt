/*
 * Bundles a search asset, base URL template and colour group, with no JSON key annotations.
 */
package fi.selbenix.maggio.library.ui.config

import fi.selbenix.common.appconfig.ColorGroup

data class SearchConfig(
    val asset: String,
    val searchBaseUrlTemplate: String,
    val searchColorGroup: ColorGroup
)
