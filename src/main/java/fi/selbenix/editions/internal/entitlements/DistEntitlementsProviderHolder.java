package fi.selbenix.editions.internal.entitlements;

/**
 * Holds the entitlements provider set up by DistEntitlementsInitializer; null when authorization is
 * not enabled.
 */
public final class DistEntitlementsProviderHolder {

    public static final DistEntitlementsProviderHolder INSTANCE = new DistEntitlementsProviderHolder();

    public static DistEntitlementsProvider distEntitlementsProvider;

    private DistEntitlementsProviderHolder() {
    }

    /**
     * Returns null until the setter has run, and whenever authorization is off.
     */
    public static DistEntitlementsProvider getDistEntitlementsProvider() {
        return distEntitlementsProvider;
    }

    public static void setDistEntitlementsProvider(DistEntitlementsProvider provider) {
        distEntitlementsProvider = provider;
    }
}
