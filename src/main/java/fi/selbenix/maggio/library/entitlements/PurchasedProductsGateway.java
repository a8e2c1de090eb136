package fi.selbenix.maggio.library.entitlements;

/**
 * Where the in-app purchases made on this device are kept; null when none are recorded.
 */
public interface PurchasedProductsGateway {
    /**
     * Callers must handle null, which means nothing is recorded yet.
     */
    InAppPurchaseDescriptions getPurchasedProducts();

    void setPurchasedProducts(InAppPurchaseDescriptions purchaseDescriptions);
}
