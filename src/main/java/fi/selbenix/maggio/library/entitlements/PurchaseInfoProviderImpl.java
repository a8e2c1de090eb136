/*
 * Answers questions about the user's subscriptions by combining the catalogue of subscription
 * products with the purchases held by a PurchasedProductsGateway. getAllProducts marks each
 * catalogue subscription PURCHASED when a purchase with the same identifier exists, and UNKNOWN
 * otherwise. getCurrentSubscriptionProduct builds a SubscriptionProduct from the first recorded
 * subscription purchase. The gateway is read on every call, so the results follow whatever
 * purchases it holds at that moment.
 */
package fi.selbenix.maggio.library.entitlements;

import fi.selbenix.editions.internal.model.IapProducts;
import fi.selbenix.maggio.library.billing.InAppBillingPurchase;
import fi.selbenix.maggio.library.billing.SimpleIapProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PurchaseInfoProviderImpl implements PurchaseInfoProvider {
    private final PurchasedProductsGateway purchasedProductsGateway;
    private final IapProducts iapProducts;

    public PurchaseInfoProviderImpl(@NotNull PurchasedProductsGateway purchasedProductsGateway, @NotNull IapProducts iapProducts) {
        Intrinsics.checkNotNullParameter(purchasedProductsGateway, "purchasedProductsGateway");
        Intrinsics.checkNotNullParameter(iapProducts, "iapProducts");
        this.purchasedProductsGateway = purchasedProductsGateway;
        this.iapProducts = iapProducts;
    }

    @NotNull
    public Collection<SimpleIapProduct> getAllProducts() {
        IapProducts.SubscriptionProduct[] subscriptionProducts = iapProducts.subscriptionProducts;
        if (subscriptionProducts == null) {
            // A null catalogue array gives an empty collection, and so does an empty array,
            // through the loop.
            return Collections.emptyList();
        }
        Collection<SimpleIapProduct> destination = new ArrayList<>(subscriptionProducts.length);

        for (IapProducts.SubscriptionProduct it : subscriptionProducts) {
            SimpleIapProduct simpleProduct;
            // The gateway is read again for each catalogue product. A null descriptions object or
            // a null subscription list means no product can be marked purchased.
            InAppPurchaseDescriptions purchasedProducts = this.purchasedProductsGateway.getPurchasedProducts();
            InAppBillingPurchase product = null;
            if (purchasedProducts != null) {
                List<InAppBillingPurchase> subscriptions = purchasedProducts.getSubscriptions();

                if (subscriptions != null) {
                    for (InAppBillingPurchase purchase : subscriptions) {
                        if (Intrinsics.areEqual(purchase.getProductId(), it.identifier)) {
                            product = purchase;
                            break;
                        }
                    }
                }
            }

            if ((product) != null) {
                String identifier = it.identifier;
                Intrinsics.checkNotNullExpressionValue(identifier, "subscriptionProduct.identifier");
                simpleProduct = new SimpleIapProduct(identifier, SimpleIapProduct.State.PURCHASED);
            } else {
                String identifier = it.identifier;
                Intrinsics.checkNotNullExpressionValue(identifier, "subscriptionProduct.identifier");
                simpleProduct = new SimpleIapProduct(identifier, SimpleIapProduct.State.UNKNOWN);
            }

            // The output keeps catalogue order. For example, catalogue [a, b] with a purchase only
            // for b gives [a UNKNOWN, b PURCHASED].
            destination.add(simpleProduct);
        }

        return destination;
    }

    @Nullable
    public SubscriptionProduct getCurrentSubscriptionProduct() {
        InAppPurchaseDescriptions purchasedProducts = this.purchasedProductsGateway.getPurchasedProducts();
        if (purchasedProducts != null) {
            List<InAppBillingPurchase> subscriptions = purchasedProducts.getSubscriptions();

            if (subscriptions != null) {
                // Only the first purchase in the list is used, even when several are recorded.
                InAppBillingPurchase product = (InAppBillingPurchase) CollectionsKt.firstOrNull(subscriptions);
                // Both the latest purchase date and the expiration date are set to the current
                // time, and the signed receipt is empty. A null order id becomes an empty string.
                // purchaseTime is read as milliseconds since the epoch, and the current time is
                // used when it is null.
                return (product) != null ? new SubscriptionProduct(product.getProductId(),
                        new Date(),
                        new Date(),
                        product.getPurchaseToken(),
                        Optional.ofNullable(product.getOrderId()).orElse(""),
                        "",
                        Optional.ofNullable((Number) product.getPurchaseTime())
                                .map(purchaseTime -> new Date(purchaseTime.longValue()))
                                .orElseGet(Date::new))
                        : null;
            }
        }

        return null;
    }
}
