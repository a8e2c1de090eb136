/*
 * Flattens a Play Billing ProductDetails into the name, type, price and text fields the store
 * screens use. The price comes from the one-time purchase offer or, for subscriptions, from the
 * first pricing phase of the first offer. The bundle flag is not derived from the details; the
 * caller sets it afterwards. Analytics helpers turn the micros price into a decimal and the
 * product type into a label, and equality and hashing compare only the value fields.
 */
package fi.selbenix.maggio.library.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;

import java.math.BigDecimal;
import java.util.List;

public class InAppBillingProduct {
    @NonNull
    public final String identifier;

    @NonNull
    public final String type;

    @NonNull
    public final String price;

    /**
     * Price in millionths of the currency unit, as the billing library reports it.
     */
    public final long priceAmountMicros;

    @NonNull
    public final String priceCurrencyCode;

    /**
     * A token identifying the subscription offer. Null for one-time purchase products.
     */
    @Nullable
    public final String subscriptionOfferToken;

    @NonNull
    public final String title;

    @NonNull
    public final String description;

    @NonNull
    public final ProductDetails productDetails;

    private boolean mIsBundleProduct;

    public InAppBillingProduct(@NonNull ProductDetails productDetails) {
        identifier = productDetails.getProductId();
        type = productDetails.getProductType();

        // A non-null one-time offer marks an in-app product. Otherwise the product is treated as a
        // subscription and must have subscription offers, or construction fails.
        ProductDetails.OneTimePurchaseOfferDetails offerDetails = productDetails.getOneTimePurchaseOfferDetails();
        if (offerDetails != null) {
            this.price = offerDetails.getFormattedPrice();
            this.priceAmountMicros = offerDetails.getPriceAmountMicros();
            this.priceCurrencyCode = offerDetails.getPriceCurrencyCode();
            this.subscriptionOfferToken = null;
        } else {
            List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
            if (subscriptionOfferDetails == null) {
                throw new IllegalStateException("no valid products");
            }
            // Only the first offer and its first pricing phase are used, so a product with several
            // offers or phases shows just that first price and offer token.
            final ProductDetails.SubscriptionOfferDetails firstSubscriptionOffer = subscriptionOfferDetails.get(0);
            ProductDetails.PricingPhase firstPricingPhase = firstSubscriptionOffer.getPricingPhases().getPricingPhaseList().get(0);
            this.price = firstPricingPhase.getFormattedPrice();
            this.priceAmountMicros = firstPricingPhase.getPriceAmountMicros();
            this.priceCurrencyCode = firstPricingPhase.getPriceCurrencyCode();
            this.subscriptionOfferToken = firstSubscriptionOffer.getOfferToken();
        }

        title = productDetails.getTitle();
        description = productDetails.getDescription();
        this.productDetails = productDetails;
    }

    public boolean isBundleProduct() {
        return mIsBundleProduct;
    }

    public void setIsBundleProduct(boolean isBundleProduct) {
        mIsBundleProduct = isBundleProduct;
    }

    public BigDecimal getPriceForAnalytics() {
        // Divides the micros by one million, keeping two decimals with half-even rounding: 1990000
        // gives 1.99, 1995000 gives 2.00 and 1985000 gives 1.98.
        return new BigDecimal(this.priceAmountMicros).divide(new BigDecimal(1000000), 2, BigDecimal.ROUND_HALF_EVEN);
    }

    public String getTypeForAnalytics() {
        // SUBS maps to "subscription". INAPP maps to "bundle" or "single" depending on the flag
        // set through setIsBundleProduct. Any other type throws.
        switch (this.type) {
            case BillingClient.ProductType.SUBS:
                return "subscription";
            case BillingClient.ProductType.INAPP:
                return this.isBundleProduct() ? "bundle" : "single";
            default:
                throw new IllegalStateException("unknown product type");
        }
    }

    /**
     * Checks the wrapped details directly rather than the type field, so true means at least one
     * subscription offer is present.
     */
    public boolean isSubscription() {
        List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
        return subscriptionOfferDetails != null && subscriptionOfferDetails.size() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        InAppBillingProduct that = (InAppBillingProduct) o;

        // The offer token, the wrapped ProductDetails and the bundle flag take no part in
        // equality, and hashCode uses the same seven fields, so equal objects hash alike.
        if (priceAmountMicros != that.priceAmountMicros) return false;
        if (!identifier.equals(that.identifier)) return false;
        if (!type.equals(that.type)) return false;
        if (!price.equals(that.price)) return false;
        if (!priceCurrencyCode.equals(that.priceCurrencyCode)) return false;
        if (!title.equals(that.title)) return false;
        return description.equals(that.description);
    }

    @Override
    public int hashCode() {
        int result = identifier.hashCode();
        result = 31 * result + type.hashCode();
        result = 31 * result + price.hashCode();
        // Folds the 64-bit micros value into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (priceAmountMicros ^ (priceAmountMicros >>> 32));
        result = 31 * result + priceCurrencyCode.hashCode();
        result = 31 * result + title.hashCode();
        result = 31 * result + description.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "InAppBillingProduct{" +
                "identifier='" + identifier + '\'' +
                ", type='" + type + '\'' +
                ", price='" + price + '\'' +
                ", priceAmountMicros='" + priceAmountMicros + '\'' +
                ", priceCurrencyCode='" + priceCurrencyCode + '\'' +
                ", title='" + title + '\'' +
                ", description='" + description + '\'' +
                '}';
    }
}
