/*
 * Turns a Uri's query string into a name-to-value map, or returns null when the names cannot be
 * read.
 */
package fi.selbenix.maggio.library.news.paywall;

import kotlin.jvm.internal.Intrinsics;
import android.net.Uri;

import fi.selbenix.common.Log;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;


public final class PurchaseFlowWebViewCallbacksKt {

    public static final Map<String, String> getQueryParameters(Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "<this>");
        Set<String> names;
        try {
            names = uri.getQueryParameterNames();
        } catch (Throwable th) {
            Log.warn(th);
            names = null;
        }
        if (names == null) {
            return null;
        }
        // The map keeps the order of the names, and only the first value per name is stored, so
        // "?a=1&a=2&b=x" gives {a=1, b=x}.
        Map<String, String> params = new LinkedHashMap<>();
        Iterator<String> it = names.iterator();
        while (it.hasNext()) {
            String n = it.next();
            String param = uri.getQueryParameter(n);
            if (param != null) {
                params.put(n, param);
            }
        }
        return params;
    }

}
