/*
 * Mirrors the current in-app subscription into analytics external attributes and keeps them in
 * step with access updates. The constructor subscribes to the entitlements provider and syncs once
 * immediately. Each later successful update re-reads the current subscription product. It then
 * either adds the product's receipt, purchase token, order id and original purchase date, or
 * removes those four keys. With a null provider, no attributes are ever touched.
 */
package fi.selbenix.maggio.library.analytics;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider;
import fi.selbenix.maggio.library.entitlements.IapVerifyEntitlementsProvider;
import fi.selbenix.maggio.library.entitlements.SubscriptionProduct;
import fi.selbenix.maggio.library.event.LibraryAnalytics;

import java.util.Date;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class IapAnalyticsInjector implements IssueAccessInformationProvider.Listener {
    private final IapVerifyEntitlementsProvider iapVerifyEntitlementsProvider;

    public IapAnalyticsInjector(IapVerifyEntitlementsProvider iapVerifyEntitlementsProvider) {
        this.iapVerifyEntitlementsProvider = iapVerifyEntitlementsProvider;
        if (iapVerifyEntitlementsProvider != null) {
            iapVerifyEntitlementsProvider.addAccessInformationUpdatesListener(this);
        }
        updateIapInformationInAnalytics();
    }

    private final void injectIapInformation(String receipt, String purchaseToken, String orderId, Date originalPurchaseDate) {
        // The purchase date is sent as RFC 3339 text. These four keys must match the list in
        // removeIapInformation so that clearing removes exactly what was added.
        LibraryAnalytics.INSTANCE.addExternalAttributes(MapsKt.mapOf(new Pair("Receipt", receipt), new Pair("PurchaseToken", purchaseToken), new Pair("OrderIdentifier", orderId), new Pair("OriginalPurchaseDate", DateFormatProvider.INSTANCE.formatRFC3339(originalPurchaseDate))));
    }

    private final void removeIapInformation() {
        for (String key : new String[]{"Receipt", "PurchaseToken", "OrderIdentifier", "OriginalPurchaseDate"}) {
            LibraryAnalytics.INSTANCE.removeExternalAttribute(key);
        }
    }

    private final void updateIapInformationInAnalytics() {
        IapVerifyEntitlementsProvider iapVerifyEntitlementsProvider = this.iapVerifyEntitlementsProvider;
        // Without a provider nothing is injected or removed, so any attributes set elsewhere under
        // these keys stay as they are.
        if (iapVerifyEntitlementsProvider == null) {
            return;
        }
        SubscriptionProduct currentSubscriptionProduct = iapVerifyEntitlementsProvider.getCurrentSubscriptionProduct();
        if (currentSubscriptionProduct != null) {
            injectIapInformation(currentSubscriptionProduct.getReceipt(), currentSubscriptionProduct.getPurchaseToken(), currentSubscriptionProduct.getOrderId(), currentSubscriptionProduct.getOriginalPurchaseDate());
        } else {
            removeIapInformation();
        }
    }

    @Override // fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider.Listener
    public void issueAccessInformationProviderDidUpdateAccessInformation(IssueAccessInformationProvider issueAccessInformationProvider) {
        updateIapInformationInAnalytics();
    }

    /**
     * A failed update changes nothing, so the attributes from the last successful update stay in
     * place.
     */
    @Override // fi.selbenix.editions.internal.entitlements.IssueAccessInformationProvider.Listener
    public void issueAccessInformationUpdateDidFailWithError(IssueAccessInformationProvider issueAccessInformationProvider, Throwable error) {
    }
}
