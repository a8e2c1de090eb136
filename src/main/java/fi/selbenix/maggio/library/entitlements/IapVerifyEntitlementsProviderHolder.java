/*
 * Holds one process-wide IAP verification entitlements provider in a static field. configure
 * builds the provider from its inputs and replaces any earlier one. The getter returns the stored
 * provider, or throws an undeclared checked Exception if configure has not run yet. Callers that
 * cannot guarantee the order should check isConfigured first.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.ads.interfaces.IAppdataNetworking;
import fi.selbenix.editions.internal.model.IapProducts;

import java.io.File;
import java.net.URL;

import kotlin.jvm.internal.Intrinsics;

public final class IapVerifyEntitlementsProviderHolder {
    /**
     * Null until configure runs; a later configure call replaces the previous provider without any
     * cleanup.
     */
    private static IapVerifyEntitlementsProvider _iapVerifyEntitlementsProvider;

    public final static IapVerifyEntitlementsProviderHolder INSTANCE = new IapVerifyEntitlementsProviderHolder();

    private IapVerifyEntitlementsProviderHolder() {
    }

    public final IapVerifyEntitlementsProvider configure(URL iapVerifyUrl, IAppdataNetworking appdataNetworking, IapProducts iapProducts, PurchasedProductsGateway purchasedProductsGateway, TokenGateway tokenGateway, File cacheFile) {
        Intrinsics.checkNotNullParameter(iapVerifyUrl, "iapVerifyUrl");
        Intrinsics.checkNotNullParameter(appdataNetworking, "appdataNetworking");
        Intrinsics.checkNotNullParameter(iapProducts, "iapProducts");
        Intrinsics.checkNotNullParameter(purchasedProductsGateway, "purchasedProductsGateway");
        Intrinsics.checkNotNullParameter(tokenGateway, "tokenGateway");
        Intrinsics.checkNotNullParameter(cacheFile, "cacheFile");
        _iapVerifyEntitlementsProvider = new IapVerifyEntitlementsProvider(iapVerifyUrl, appdataNetworking, iapProducts, purchasedProductsGateway, tokenGateway, cacheFile);
        return _iapVerifyEntitlementsProvider;
    }

    public final IapVerifyEntitlementsProvider getIapVerifyEntitlementsProvider() {
        IapVerifyEntitlementsProvider iapVerifyEntitlementsProvider = _iapVerifyEntitlementsProvider;
        if (iapVerifyEntitlementsProvider == null)
            throw sneakyThrow(new Exception("class not configured"));
        return iapVerifyEntitlementsProvider;
    }

    public final boolean isConfigured() {
        return _iapVerifyEntitlementsProvider != null;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
