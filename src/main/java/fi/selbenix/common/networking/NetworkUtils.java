/*
 * Builds two HTTP request strings: a Basic Authorization header value from a username and
 * password, and a query string from a list of key/value pairs. Both are static helpers with no
 * shared state.
 */
package fi.selbenix.common.networking;

import android.util.Base64;

import fi.selbenix.common.extensions.QueryKeyValuePair;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class NetworkUtils {
    public static final String BASIC_AUTH_PREFIX = "Basic ";

    /**
     * Joins username and password with a colon, Base64-encodes the UTF-8 bytes and prefixes "Basic
     * ", so user "a" with password "b" gives "Basic YTpi".
     */
    public static final String encodeBasicAuthorization(String username, String password) {
        Intrinsics.checkNotNullParameter(username, "username");
        Intrinsics.checkNotNullParameter(password, "password");
        byte[] bytes = (username + ':' + password).getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "this as java.lang.String).getBytes(charset)");
        // NO_WRAP with the standard alphabet, so the result has no line breaks and keeps '+' and '/'.
        return "Basic " + Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Appends each pair in list order, writing "key=value", or just "key" when the value is null,
     * with keys and values used exactly as given. For [("a","1"), ("b",null)] the result is
     * "a=1&b", and an empty list gives an empty string.
     */
    public static final String queryStringFromQueryParams(List<QueryKeyValuePair> queryParams) {
        Intrinsics.checkNotNullParameter(queryParams, "queryParams");
        String str = "";
        for (QueryKeyValuePair queryKeyValuePair : queryParams) {
            String component1 = queryKeyValuePair.component1();
            String component2 = queryKeyValuePair.component2();
            // The "&" is added only once something has been written, so the first pair has no
            // leading separator.
            str = str + (str.length() > 0 ? "&" : "") + component1;
            if (component2 != null) {
                str = str + '=' + component2;
            }
        }
        return str;
    }
}
