/*
 * Sealed click events carrying the string payload of the asset and URL buttons.
 */
package fi.selbenix.maggio.library.ui

public sealed class SettingsButtonClick {
    public class Asset(
        public val asset: String,
    ) : SettingsButtonClick()
    public class ExternalUrl(
        public val url: String,
    ) : SettingsButtonClick()
}
