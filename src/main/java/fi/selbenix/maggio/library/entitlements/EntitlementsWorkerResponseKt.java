/*
 * Parses entitlements-worker JSON in one of two shapes. If a top-level token is present,
 * entitlements and expiry come from that JWT and alerts come from an alerts array. Otherwise the
 * legacy fields are read: entitlements list, jwt, refreshed_token, expires and analytics. In both
 * shapes, free-form analytics data is pulled from analytics_data or user.analytics_attributes.
 * Missing optional parts become empty or null values. A malformed token, a missing jwt or a badly
 * formatted expiry propagates as an exception.
 */
package fi.selbenix.maggio.library.entitlements;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;

import fi.selbenix.common.Log;
import fi.selbenix.common.appconfig.AlertDescription;
import fi.selbenix.common.extensions.StringKt;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EntitlementsWorkerResponseKt {
    private static final Date parseOptionalDate(String dateString) throws ParseException {
        // An absent expires key reaches here as an empty string from optString and yields null
        // rather than a parse error.
        if (dateString == null || dateString.length() == 0) return null;
        // The pattern requires exactly three millisecond digits and a literal Z; a timestamp
        // without milliseconds throws ParseException. Locale.ROOT keeps parsing independent of the
        // device locale.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        // The literal Z is not read as a zone, so the timezone is fixed here to interpret the time
        // as UTC.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        return formatter.parse(dateString);
    }

    private static final AnalyticsEntitlements parseAnalytics(JSONObject optAnalyticsObject) throws JSONException {
        String[] entitlementStrings;
        HashMap parsedAddress = null;
        // Null means the response had no analytics object, and the whole analytics part is then
        // null.
        if (optAnalyticsObject == null) return null;
        JSONArray entitlementsArray = optAnalyticsObject.optJSONArray("entitlements");
        if (entitlementsArray != null) {
            int length = entitlementsArray.length();
            String[] entitlementArray = new String[length];
            for (int i = 0; i < length; i++) {
                entitlementArray[i] = entitlementsArray.getString(i);
            }
            entitlementStrings = entitlementArray;
        } else {
            // A missing entitlements list becomes an empty array, not null.
            entitlementStrings = new String[0];
        }
        HashMap<String, String> address = null;
        JSONObject addressObject = optAnalyticsObject.optJSONObject("address");
        if (addressObject != null) {
            try {
                // Gson maps the address object to a HashMap; a parse failure only logs and leaves
                // address null while the rest is still returned.
                Object fromJson = new Gson().fromJson(addressObject.toString(), HashMap.class);
                if (fromJson instanceof HashMap) {
                    parsedAddress = (HashMap) fromJson;
                }
                address = parsedAddress;
            } catch (Exception e) {
                Log.warn("Unable to parse address data");
            }
        }
        // Sorting makes the same set of entitlements produce the same array whatever order the
        // server sends, for example b,a becomes a,b.
        return new AnalyticsEntitlements((String[]) ArraysKt.sortedArray((Comparable[]) entitlementStrings), address);
    }

    /**
     * Folds an array of single-key objects into one access level, where all_access outranks
     * product flags.
     */
    private static final AccessEntitlements parseEntitlements(JSONArray optEntitlementsArray) throws JSONException {
        List foundProducts = new ArrayList();
        boolean foundAllAccess = false;
        // A missing array means no access; an empty array also ends as no access, because
        // lastIndex is -1 and the loop is skipped.
        if (optEntitlementsArray == null) {
            return AccessEntitlements.Companion.noAccessEntitlements();
        }
        int lastIndex = optEntitlementsArray.length() - 1;
        if (0 <= lastIndex) {
            int index = 0;
            while (true) {
                JSONObject entitlement = optEntitlementsArray.getJSONObject(index);
                if (entitlement.has("all_access")) {
                    // Later all_access entries overwrite earlier ones, so the last one in the
                    // array decides.
                    foundAllAccess = entitlement.getBoolean("all_access");
                } else {
                    Iterator<String> productKeys = entitlement.keys();
                    Intrinsics.checkNotNullExpressionValue(productKeys, "it.keys()");
                    // Only the first key of each entitlement object is considered
                    if (productKeys.hasNext()) {
                        String product = productKeys.next();
                        // Only true values count: entries news true and sport false give access to
                        // news alone.
                        if (entitlement.getBoolean(product)) {
                            Intrinsics.checkNotNullExpressionValue(product, "product");
                            foundProducts.add(product);
                        }
                    }
                }
                if (index == lastIndex) break;
                index++;
            }
        }
        // With all_access true any product list is ignored.
        if (foundAllAccess) {
            return AccessEntitlements.Companion.allAccessEntitlements();
        } else if (!foundProducts.isEmpty()) {
            return AccessEntitlements.Companion.accessToProducts(foundProducts);
        } else {
            return AccessEntitlements.Companion.noAccessEntitlements();
        }
    }

    /**
     * Prefers a top-level analytics_data object and falls back to user.analytics_attributes; with
     * neither present the result is null.
     */
    public static final Map<?, ?> parseAnalyticsData(JSONObject serverResponse) throws JSONException {
        Intrinsics.checkNotNullParameter(serverResponse, "serverResponse");
        ObjectMapper objectMapper = new ObjectMapper();
        Map map = null;
        if (serverResponse.has("analytics_data")) {
            try {
                Class<HashMap> hashMapClass = HashMap.class;
                JSONObject analyticsDataObject = serverResponse.getJSONObject("analytics_data");
                Object readValue = objectMapper.readValue(analyticsDataObject.toString(), hashMapClass);
                Intrinsics.checkNotNullExpressionValue(readValue, "objectMapper.readValue(serverResponse.getJSONObject(Constants.KEY_ANALYTICS_DATA).toString(), HashMap::class.java)");
                map = (Map) readValue;
            } catch (Exception e) {
                // A failure on analytics_data returns null at once without trying the user
                // attributes.
                return null;
            }
        } else if (serverResponse.has("user")) {
            // If user exists but is not an object, getJSONObject throws JSONException out of this
            // method.
            JSONObject jsonUser = serverResponse.getJSONObject("user");
            if (jsonUser.has("analytics_attributes")) {
                try {
                    Class<HashMap> hashMapClass = HashMap.class;
                    JSONObject analyticsAttributesObject = jsonUser.getJSONObject("analytics_attributes");
                    Object readValue = objectMapper.readValue(analyticsAttributesObject.toString(), hashMapClass);
                    Intrinsics.checkNotNullExpressionValue(readValue, "objectMapper.readValue(jsonUser.getJSONObject(Constants.KEY_USER_ANALYTICS_ATTRIBUTES).toString(), HashMap::class.java)");
                    map = (Map) readValue;
                } catch (Exception e) {
                }
            }
        }
        // Also null when analytics_attributes failed to parse, because that exception is
        // swallowed.
        return map;
    }

    /**
     * The presence of the token key picks the format; without it the legacy branch runs.
     */
    static final EntitlementsWorkerResponse entitlementsWorkerResponse(String serverResponseAsUTF8String) throws JSONException, ParseException {
        String jwtValue;
        AnalyticsEntitlements analytics;
        List alerts;
        JSONObject serverResponse = new JSONObject(serverResponseAsUTF8String);
        if (serverResponse.has("token")) {
            JSONArray alertsArray = serverResponse.optJSONArray("alerts");
            if (alertsArray != null) {
                try {
                    // Alerts are best effort: an unparseable array yields an empty list instead of
                    // failing the response.
                    Object fromJson = new Gson().fromJson(alertsArray.toString(), AlertDescription[].class);
                    Intrinsics.checkNotNullExpressionValue(fromJson, "Gson().fromJson(alerts.toString(), Array<AlertDescription>::class.java)");
                    alerts = ArraysKt.toList((Object[]) fromJson);
                } catch (Exception e) {
                    alerts = CollectionsKt.emptyList();
                }
            } else {
                alerts = CollectionsKt.emptyList();
            }
            String jwtString = serverResponse.getString("token");
            Intrinsics.checkNotNullExpressionValue(jwtString, "jwtString");
            // A token that cannot be decoded makes the whole parse fail here.
            JWT jwt = new JWT(jwtString);
            Map<?, ?> analyticsData = parseAnalyticsData(serverResponse);
            // The same JWT string fills both the refreshed-token and jwt slots, legacy analytics
            // is null, and missing JWT entitlements become an empty product list.
            EntitlementsWorkerResponse entitlementsWorkerResponse = new EntitlementsWorkerResponse(AccessEntitlements.Companion.accessToProducts(jwt.getEntitlements() != null ? jwt.getEntitlements() : CollectionsKt.emptyList()), jwt.getExpiryDate(), jwt.getJwt(), jwt.getJwt(), null, analyticsData, alerts);
            return entitlementsWorkerResponse;
        }
        AccessEntitlements parseEntitlements = parseEntitlements(serverResponse.optJSONArray("entitlements"));
        // optString gives an empty string when refreshed_token is absent; the result is passed
        // through ifNotNullOrBlank before being stored.
        String refreshedToken = StringKt.ifNotNullOrBlank(serverResponse.optString("refreshed_token"));
        // Unlike the other legacy fields, jwt is mandatory; getString throws JSONException if it
        // is missing.
        jwtValue = serverResponse.getString("jwt");
        Date parseOptionalDate = parseOptionalDate(serverResponse.optString("expires"));
        analytics = parseAnalytics(serverResponse.optJSONObject("analytics"));
        // The legacy format carries no alerts, so this branch always passes an empty list.
        EntitlementsWorkerResponse entitlementsWorkerResponse2 = new EntitlementsWorkerResponse(parseEntitlements, parseOptionalDate, refreshedToken, jwtValue, analytics, parseAnalyticsData(serverResponse), CollectionsKt.emptyList());
        return entitlementsWorkerResponse2;
    }
}
