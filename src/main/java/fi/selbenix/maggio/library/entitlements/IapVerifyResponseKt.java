/*
 * Turns the JSON body from the purchase verification endpoint into an IapVerifyResponse. That
 * response holds the single products that verified, the subscriptions that have not expired, and a
 * token string. iapVerifyResponse reads the top-level object and hands each receipt array to its
 * parser. The subscription parser also takes the purchase descriptions, so each subscription can
 * carry the matching local purchase, serialised by receiptForPurchase with Gson. A missing
 * required key raises JSONException and a malformed date raises ParseException; neither is caught
 * here.
 */
package fi.selbenix.maggio.library.entitlements;

import com.google.gson.Gson;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.maggio.library.billing.InAppBillingPurchase;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class IapVerifyResponseKt {

    static IapVerifyResponse iapVerifyResponse(String receipts, InAppPurchaseDescriptions iapDescriptions)
            throws ParseException, JSONException {
        // "receipts" and "toks" are required and throw JSONException when absent. Either receipt
        // array may be missing, and a missing array yields an empty list.
        JSONObject response = new JSONObject(receipts);
        JSONObject receiptsObject = response.getJSONObject("receipts");
        List<SingleProduct> singles = parseSingleProducts(receiptsObject.optJSONArray("product_receipts"));
        List<SubscriptionProduct> subscriptions = parseSubscriptionProducts(
                receiptsObject.optJSONArray("subscription_receipts"), iapDescriptions);
        String tok = response.getString("toks");
        return new IapVerifyResponse(
                singles,
                subscriptions,
                tok
        );
    }

    private static List<SingleProduct> parseSingleProducts(JSONArray array) throws JSONException {
        if (array == null) {
            return Collections.emptyList();
        }

        List<SingleProduct> products = new ArrayList<>();

        int n = array.length();
        for (int i = 0; i < n; i++) {
            JSONObject o = array.getJSONObject(i);
            JSONObject receiptResult = o.getJSONObject("receipt");
            // isNull is true both for an explicit JSON null and for a missing "error" key, so a
            // result object without that key also counts as verified. The "result" and "receipt"
            // objects themselves must be present.
            boolean error = o.getJSONObject("result").isNull("error");

            // If the result error section is null, everything should be OK.
            if (error) {
                products.add(new SingleProduct(receiptResult.getString("productId")));
            }
        }

        return products;
    }

    private static List<SubscriptionProduct> parseSubscriptionProducts(JSONArray array,
            InAppPurchaseDescriptions iapDescriptions) throws ParseException, JSONException {
        if (array == null) {
            return Collections.emptyList();
        }

        List<SubscriptionProduct> products = new ArrayList<>();

        Gson gson = new Gson();
        int n = array.length();
        for (int i = 0; i < n; i++) {
            JSONObject subscription = array.getJSONObject(i);
            // Every field read below is required. One entry that lacks a field, or has a date not
            // in RFC 3339 form, aborts the whole parse instead of skipping that entry.
            String productId = subscription.getString("product_id");

            DateFormatProvider dateFormatProvider = DateFormatProvider.INSTANCE;
            Date latestPurchaseDate = dateFormatProvider.parseRFC3339(subscription.getString("latest_purchase_date"));
            Date expirationDate = dateFormatProvider.parseRFC3339(subscription.getString("expiration_date"));
            String purchaseToken = subscription.getString("purchase_token");
            String orderId = subscription.getString("order_id");
            // Empty string when no local purchase has this product id. The entry is still kept.
            String signedReceipt = receiptForPurchase(productId, iapDescriptions, gson);
            Date purchaseDate = dateFormatProvider.parseRFC3339(subscription.getString("purchase_date"));

            SubscriptionProduct product = new SubscriptionProduct(
                    productId,
                    latestPurchaseDate,
                    expirationDate,
                    purchaseToken,
                    orderId,
                    signedReceipt,
                    purchaseDate
            );

            // Expired subscriptions are left out.
            if (!product.getHasExpired()) {
                products.add(product);
            }
        }

        return products;
    }

    /**
     * Returns the first subscription purchase in the descriptions whose product id equals
     * productId, serialised as Gson JSON, or an empty string when none matches. Objects.equals
     * lets a null id match a null productId.
     */
    public static String receiptForPurchase(String productId, InAppPurchaseDescriptions iapDescriptions, Gson gson) {
        for (InAppBillingPurchase receipt : iapDescriptions.getSubscriptions()) {
            if (Objects.equals(receipt.getProductId(), productId)) {
                return gson.toJson(receipt);
            }
        }
        return "";
    }
}
