/*
 * The setting kinds a toggle can control: zoom adjustment, offline download mode, or storage
 * selection.
 */
package fi.selbenix.maggio.library.ui;

public enum ToggleType {
    ZOOM_ADJUST,
    OFFLINE_DOWNLOAD_MODE,
    STORAGE_SELECTION
}
