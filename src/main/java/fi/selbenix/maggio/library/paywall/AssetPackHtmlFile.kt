/*
 * Names an HTML page: either a fixed set of known screens or overlays, or an arbitrary file given
 * by filename.
 */
package fi.selbenix.maggio.library.paywall

sealed class AssetPackHtmlFile {
    data class File(val filename: String) : AssetPackHtmlFile()

    object MeteredArticleOverlay : AssetPackHtmlFile()
    object PaywallScreen : AssetPackHtmlFile()
    object PaywallOverlay : AssetPackHtmlFile()
    object SignInScreen : AssetPackHtmlFile()
    object Register : AssetPackHtmlFile()
}
