/*
 * Holds one process-wide AppDebugInfoProvider in a static field, read and written through the
 * INSTANCE singleton. It stays null until set, so readers must check for null.
 */
package fi.selbenix.maggio.library.model;

/**
 * Stores a reference to an [AppDebugInfoProvider].
 */
public final class AppDebugInfoProviderHolder {

    public static final AppDebugInfoProviderHolder INSTANCE = new AppDebugInfoProviderHolder();
    public static AppDebugInfoProvider appDebugInfoProvider;

    private AppDebugInfoProviderHolder() {
        // Private constructor prevents instantiation.
    }

    public final AppDebugInfoProvider getAppDebugInfoProvider() {
        return appDebugInfoProvider;
    }

    public final void setAppDebugInfoProvider(AppDebugInfoProvider appDebugInfoProvider) {
        AppDebugInfoProviderHolder.appDebugInfoProvider = appDebugInfoProvider;
    }
}
