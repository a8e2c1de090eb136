/*
 * Parses an authorization response JSON string into a DistAuthorizationResponse. The nested
 * authorization object yields the blob, the expiry date and the entitlements, which
 * DistEntitlementsParser reads. Top-level fields give the tokens, two flags, optional product
 * access and an optional alert read with Gson. Any exception while parsing is logged and turns
 * into a null result, so callers must handle null rather than catch.
 */
package fi.selbenix.editions.internal.entitlements;

import com.google.gson.Gson;

import fi.selbenix.common.DateFormatProvider;
import fi.selbenix.common.Log;
import fi.selbenix.editions.internal.model.AlertConfiguration;
import fi.selbenix.editions.internal.model.ProductAccessInformation;

import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class DistAuthorizationResponseParser {

    public static final DistAuthorizationResponseParser INSTANCE = new DistAuthorizationResponseParser();

    private DistAuthorizationResponseParser() {
    }

    public static DistAuthorizationResponse parseResponse(String response) {
        Intrinsics.checkNotNullParameter(response, "response");

        try {
            JSONObject json = new JSONObject(response);

            JSONObject authorizationJson = json.optJSONObject("authorization");
            // A missing authorization object throws here, and the catch below turns that into a
            // null return.
            Intrinsics.checkNotNull(authorizationJson);

            // Absent blob and expires fields default to empty strings rather than null.
            String blob = authorizationJson.optString("blob", "");
            String expiresString = authorizationJson.optString("expires", "");
            DateFormatProvider dateFormatProvider = DateFormatProvider.INSTANCE;
            Intrinsics.checkNotNullExpressionValue(expiresString, "expiresString");
            Date expires = dateFormatProvider.parseWithoutTimeZone(expiresString);
            JSONObject entitlementsJson = authorizationJson.optJSONObject("entitlements");
            IssueAccessEntitlements entitlements = DistEntitlementsParser.INSTANCE.parseEntitlements(entitlementsJson);
            JSONObject userJson = authorizationJson.optJSONObject("user");
            // User details are optional; without a user object both the display name and the
            // analytics attributes stay null.
            String displayName = null;
            JSONObject analyticsAttributes = null;
            if (userJson != null) {
                displayName = userJson.optString("display_name");
                analyticsAttributes = userJson.optJSONObject("analytics_attributes");
            }

            String token = json.optString("token");
            String maggioBearerToken = json.optString("maggio_bearer_token");
            boolean areLoginCredentialsAuthorized = json.optBoolean("login_credentials_authorized");
            boolean isAuthenticated = json.optBoolean("authenticated");
            ProductAccessInformation productAccessInformation = null;
            // ProductAccessInformation receives the whole raw response, not just the array, and is
            // built only when a product_access array is present.
            if (json.optJSONArray("product_access") != null) {
                productAccessInformation = new ProductAccessInformation(response);
            }

            JSONObject alertJson = json.optJSONObject("alert");
            AlertConfiguration alertConfiguration = null;
            if (alertJson != null) {
                // A new Gson instance maps the alert object onto AlertConfiguration.
                alertConfiguration = new Gson().fromJson(alertJson.toString(), AlertConfiguration.class);
            }

            DistAuthorization authorization = DistAuthorization.Companion.from(entitlements, blob, expires);
            return new DistAuthorizationResponse(authorization, token, maggioBearerToken, areLoginCredentialsAuthorized,
                    isAuthenticated, productAccessInformation, displayName, analyticsAttributes, alertConfiguration);
        } catch (Exception e) {
            Log.error(e);
            return null;
        }

    }
}
