package fi.selbenix.maggio.library.ui.config

/**
 * Where the app logo sits in the top bar; parsed from the app config's applogo_position by name.
 */
enum class AppLogoPosition {
    /**
     * Parsed by name, so a constant must match its config value exactly.
     */
    LEFT,
    CENTER,
}
