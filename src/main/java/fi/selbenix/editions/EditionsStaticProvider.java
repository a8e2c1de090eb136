package fi.selbenix.editions;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.common.promise.ProviderSingleWrapper;

/**
 * Process-wide values shared by every Editions instance and the app: the networking instance is
 * set once, by whoever creates it first, and handed to everyone waiting for it.
 */
public final class EditionsStaticProvider {

    public static final EditionsStaticProvider INSTANCE = new EditionsStaticProvider();

    /**
     * Static and final, so there is one wrapper per process, shared by all Editions instances.
     */
    public static final ProviderSingleWrapper<IAppdataNetworking> appdataNetworking = new ProviderSingleWrapper<>();

    private EditionsStaticProvider() {
    }

    /**
     * Returns the same object as the field, for callers that use the getter.
     */
    public static ProviderSingleWrapper<IAppdataNetworking> getAppdataNetworking() {
        return appdataNetworking;
    }
}
