/*
 * Gson-mapped model of in-app purchase product data. Snake_case JSON keys reach the public fields
 * through SerializedName. Subscription groups hold lists of product ids, and subscription products
 * carry per-product details such as renewal, months and tags.
 */
package fi.selbenix.editions.internal.model;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class IapProducts {
    public static class SubscriptionGroup {
        @SerializedName("product_ids")
        public String[] productIds;
    }

    public static class SubscriptionProduct {
        /**
         * Fields without SerializedName are matched to JSON keys by their own Java names.
         */
        public String kind;
        public String identifier;
        public boolean autorenewing;
        public int months;
        @SerializedName("product_tags")
        public String[] productTags;

        @Override
        public String toString() {
            return "SubscriptionProducts{" +
                    "kind='" + kind + '\'' +
                    ", identifier='" + identifier + '\'' +
                    ", autorenewing=" + autorenewing +
                    ", months=" + months +
                    ", productTags=" + Arrays.toString(productTags) +
                    '}';
        }
    }

    @SerializedName("single_product_id")
    public String singleProductIdentifier;

    @SerializedName("bundle_product")
    public String bundleProduct;

    @SerializedName("subscription_groups")
    public SubscriptionGroup[] subscriptionGroups;

    @SerializedName("subscription_products")
    public SubscriptionProduct[] subscriptionProducts;

    @SerializedName("purchases_description")
    public String purchasesDescription;

    /**
     * Only the single product id and the bundle product are printed; groups, subscription products
     * and the description are left out.
     */
    @Override
    public String toString() {
        return "IapProducts {" +
                "singleProductIdentifier=" + singleProductIdentifier +
                ", bundleProduct='" + bundleProduct + '\'' +
                '}';
    }
}
