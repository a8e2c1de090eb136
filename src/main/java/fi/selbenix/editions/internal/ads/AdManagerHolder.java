/*
 * Keeps one process-wide AdManager in a static field. configure must run before adManager(), which
 * throws IllegalStateException until then, and again after invalidate clears the field.
 */
package fi.selbenix.editions.internal.ads;

import fi.selbenix.ads.AdManager;

import kotlin.jvm.internal.Intrinsics;

public final class AdManagerHolder {
    private static AdManager adManager = null;

    public static final AdManagerHolder INSTANCE = new AdManagerHolder();

    private AdManagerHolder() {
    }

    public static AdManager adManager() {
        AdManager adManager = AdManagerHolder.adManager;
        if (adManager == null) {
            throw new IllegalStateException("Class not configured");
        }
        return adManager;
    }

    public static void configure(AdManager adManager) {
        Intrinsics.checkNotNullParameter(adManager, "adManager");
        // Calling this again replaces the stored manager for every later caller.
        AdManagerHolder.adManager = adManager;
    }

    public static void invalidate() {
        adManager = null;
    }

    public static boolean isConfigured() {
        return adManager != null;
    }
}
