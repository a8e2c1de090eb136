/*
 * Turns the entitlements object of an authorization response into IssueAccessEntitlements. An
 * everything flag yields full access. Otherwise a guids array and a products array are parsed, and
 * each product carries a tag and optional date ranges read with DateFormatProvider. Bad entries
 * are logged through lazily built messages and skipped rather than failing the whole parse, and a
 * missing object returns null.
 */
package fi.selbenix.editions.internal.entitlements;

import androidx.annotation.Nullable;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.Log;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DistEntitlementsParser {

    /**
     * These message builders are called inside Log.warn lambdas, so each string is built only when
     * its lambda is invoked.
     */
    private static String invalidGuidMessage(int it) {
        return "Invalid guid at index " + it;
    }

    private static String noEntitlementsMessage() {
        return "No entitlements";
    }

    private static String unexpectedEverythingMessage(JSONObject json) {
        return "Unexpected amount of entitlements values when 'everything: true': " + json;
    }

    private static String invalidProductMessage(int arrayIndex) {
        return "Invalid product json at index " + arrayIndex;
    }

    private static String missingFromToMessage(JSONObject product) {
        return "Missing from and/or to fields: " + product;
    }

    private static String couldNotParseDatesMessage(JSONObject product) {
        return "Could not parse dates: " + product;
    }

    private static String invalidDictRangeMessage(JSONObject product) {
        return "Invalid dict range: " + product;
    }

    private static String invalidRangeMessage(int arrayIndex) {
        return "Invalid range json at index " + arrayIndex;
    }

    public static final DistEntitlementsParser INSTANCE = new DistEntitlementsParser();

    private DistEntitlementsParser() {
    }

    @Nullable
    private List<String> parseGuids(@Nullable JSONArray json) {
        // A missing array returns null, while an array that is present but empty returns an empty
        // list.
        if (json == null) {
            return null;
        }
        List<String> guids = new ArrayList<>();

        int length = json.length();
        for (int index = 0; index < length; index++) {
            // Entries that come back null are logged with their index and skipped, so the list can
            // be shorter than the array.
            String guidString = json.optString(index);
            if (guidString == null) {
                final int guidIndex = index;
                Log.warn(() -> DistEntitlementsParser.invalidGuidMessage(guidIndex));
            } else {
                guids.add(guidString);
            }
        }

        return guids;
    }

    @Nullable
    private List<IssueProductAccessEntitlement> parseProducts(@Nullable JSONArray json) throws ParseException {
        if (json == null) {
            return null;
        }
        List<IssueProductAccessEntitlement> products = new ArrayList<>();

        int length = json.length();
        for (int arrayIndex = 0; arrayIndex < length; arrayIndex++) {
            JSONObject product = json.optJSONObject(arrayIndex);
            if (product == null) {
                final int productIndex = arrayIndex;
                Log.warn(() -> DistEntitlementsParser.invalidProductMessage(productIndex));
                continue;
            }

            String productTag = product.optString("product_tag");
            JSONArray rangesJson = product.optJSONArray("ranges");
            // Stays null when the product has no ranges array or an empty one, so an
            // IssueProductAccessEntitlement may carry null ranges.
            List<List<Date>> dateRanges = null;

            // A single invalid range discards the whole product
            boolean isRangeIsValid = true;

            if (rangesJson != null) {
                dateRanges = null;

                int rangesLength = rangesJson.length();
                // Each range must be an object with non-blank from and to dates, and the first
                // failure stops the loop and marks the product invalid. For example, ranges
                // [{from,to}, {from only}] parse the first pair, break on the second, and the
                // whole product is dropped.
                for (int rangeIndex = 0; rangeIndex < rangesLength; rangeIndex++) {
                    JSONObject range = rangesJson.optJSONObject(rangeIndex);
                    if (range == null) {
                        final int invalidRangeIndex = rangeIndex;
                        Log.warn(() -> invalidRangeMessage(invalidRangeIndex));
                        isRangeIsValid = false;
                        break;
                    }

                    String fromString = range.optString("from");
                    String toString = range.optString("to");
                    Intrinsics.checkNotNullExpressionValue(fromString, "fromString");
                    if (!(!StringsKt.isBlank(fromString))) {
                        Log.warn(() -> missingFromToMessage(range));
                        isRangeIsValid = false;
                        break;
                    }
                    Intrinsics.checkNotNullExpressionValue(toString, "toString");
                    if (!(!StringsKt.isBlank(toString))) {
                        Log.warn(() -> missingFromToMessage(range));
                        isRangeIsValid = false;
                        break;
                    }
                    DateFormatProvider distDateFormat = DateFormatProvider.INSTANCE;
                    // Both dates are parsed without a time zone, like the expiry in the
                    // authorization response, and a null from either parse rejects the range.
                    Date from = distDateFormat.parseWithoutTimeZone(fromString);
                    Date to = distDateFormat.parseWithoutTimeZone(toString);
                    if (from == null || to == null) {
                        isRangeIsValid = false;
                        Log.warn(() -> couldNotParseDatesMessage(range));
                        break;
                    }
                    // Each range is stored as a two-element list in the order from, to.
                    List<Date> rangeDates = CollectionsKt.listOf(new Date[]{from, to});
                    if (dateRanges == null) {
                        dateRanges = new ArrayList<>();
                    }
                    dateRanges.add(rangeDates);
                }
            }

            // Invalid products are logged here with their full JSON; valid ones, including those
            // without ranges, are added under their tag.
            if (!isRangeIsValid) {
                Log.warn(() -> invalidDictRangeMessage(product));
            } else {
                Intrinsics.checkNotNullExpressionValue(productTag, "productTag");
                products.add(new IssueProductAccessEntitlement(productTag, dateRanges));
            }
        }

        return products;
    }

    /**
     * A ParseException from date parsing in parseProducts propagates out of here instead of being
     * logged.
     */
    public IssueAccessEntitlements parseEntitlements(@Nullable JSONObject json) throws ParseException {
        if (json == null) {
            Log.warn(() -> noEntitlementsMessage());
            return null;
        }

        IssueAccessEntitlements entitlements = null;

        // When everything is true, every other key is ignored and extra keys only cause a warning.
        // For example, {everything:true, guids:[...]} has length 2, logs a warning and still
        // grants access to everything.
        if (json.optBoolean("everything")) {
            if (json.length() > 1) {
                Log.warn(() -> unexpectedEverythingMessage(json));
            }
            entitlements = IssueAccessEntitlements.Companion.accessToEverything();
        } else {
            // Either list may be null when its array is absent, and both are passed to access as
            // they are.
            List<String> guids = parseGuids(json.optJSONArray("guids"));
            List<IssueProductAccessEntitlement> products = parseProducts(json.optJSONArray("products"));
            entitlements = IssueAccessEntitlements.Companion.access(guids, products);
        }


        return entitlements;
    }
}
