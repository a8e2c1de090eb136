/*
 * An immutable snapshot of the paywall UI for one article: State picks the presentation, the
 * optional texts and HTML asset files feed it, and freeStoriesLeft carries the meter count.
 */
package fi.selbenix.maggio.library.news.paywall

import fi.selbenix.maggio.library.paywall.AssetPackHtmlFile

internal data class ViewModel(
    val state: State,
    val meterStripText: String? = null,
    val meterStripGetAccessText: String? = null,
    val meterOverlayFile: AssetPackHtmlFile? = null,
    val paywallFile: AssetPackHtmlFile? = null,
    val paywallOverlayFile: AssetPackHtmlFile? = null,
    val freeStoriesLeft: Int
) {
    enum class State {
        PAYWALL,
        PAYWALL_OVERLAY,
        METER_OVERLAY,
        METER_STRIP,
        NONE
    }
}
