/*
 * Kinds of settings items: a toggle, an app version display, or a button group.
 */
package fi.selbenix.maggio.library.ui;

public enum SettingsItemType {
    TOGGLE,
    APP_VERSION,
    BUTTON_GROUP
}
