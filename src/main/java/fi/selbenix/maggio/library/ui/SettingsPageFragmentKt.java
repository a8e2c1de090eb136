/*
 * Private integer codes for the data storage location and the offline download mode settings.
 */
package fi.selbenix.maggio.library.ui;

public final class SettingsPageFragmentKt {
    private static final int DATA_STORAGE_EXTERNAL = 1;
    private static final int DATA_STORAGE_INTERNAL = 0;
    private static final int OFFLINE_DOWNLOAD_MODE_ALWAYS = 2;
    private static final int OFFLINE_DOWNLOAD_MODE_NEVER = 0;
    private static final int OFFLINE_DOWNLOAD_MODE_WIFI = 1;
}
