/*
 * Models each settings-screen entry as a closed set of variants sharing a title and a button UI
 * config, so a `when` over them can be exhaustive. Only Asset and ExternalUrl carry an extra
 * string payload; every other variant is identified by its type alone. Data classes compare by
 * value.
 */
package fi.selbenix.maggio.library.ui

/**
 * uiConfig is nullable here only so AppVersion can pass null; every other subclass narrows it to
 * non-null.
 */
public sealed class SettingsButton constructor(
    open val title: String,
    open val uiConfig: ButtonUiConfig?,
) {
    public data class Asset(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        val asset: String,
    ) : SettingsButton(title, uiConfig)
    public data class ExternalUrl(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
        val url: String,
    ) : SettingsButton(title, uiConfig)
    public data class DeleteAccount(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
    ) : SettingsButton(title, uiConfig)
    public data class ManagePrivacyPolicyConsent(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
    ) : SettingsButton(title, uiConfig)
    public data class ManagePushNotifications(
        override val title: String,
        override val uiConfig: ButtonUiConfig
    ) : SettingsButton(title, uiConfig)
    public data class RestorePurchases(
        override val title: String,
        override val uiConfig: ButtonUiConfig
    ) : SettingsButton(title, uiConfig)
    public data class SendDebugInfo(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
    ) : SettingsButton(title, uiConfig)
    public data class SignIn(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
    ) : SettingsButton(title, uiConfig)
    public data class SignOut(
        override val title: String,
        override val uiConfig: ButtonUiConfig,
    ) : SettingsButton(title, uiConfig)
    /**
     * The only variant constructible with no arguments: AppVersion() yields title "" and uiConfig
     * null.
     */
    public data class AppVersion(
        override val title: String = "",
        override val uiConfig: ButtonUiConfig? = null
    ) : SettingsButton(title, uiConfig)
}
