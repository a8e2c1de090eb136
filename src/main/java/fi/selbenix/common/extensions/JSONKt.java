/*
 * JSON helpers: reading a string field as null when it is missing or blank, and turning a
 * JSONArray into a list.
 */
package fi.selbenix.common.extensions;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JSONKt {
    public static final String nonEmptyString(JSONObject jSONObject, String str) {
        Intrinsics.checkNotNullParameter(jSONObject, "<this>");
        Intrinsics.checkNotNullParameter(str, "key");
        // The empty default sends a missing key down the same blank path as an empty or
        // whitespace-only value, so for key "k" both {} and {"k":"  "} give null.
        String optString = jSONObject.optString(str, "");
        if (StringsKt.isBlank(optString)) {
            return null;
        }
        return optString;
    }

    public static final <T> List<T> toList(JSONArray jSONArray) {
        try {
            Intrinsics.checkNotNullParameter(jSONArray, "<this>");
            ArrayList arrayList = new ArrayList();
            // The element type is reified in Kotlin; outside an inlined call a non-empty array cannot be converted.
            if (jSONArray.length() > 0) {
                jSONArray.get(0);
                Intrinsics.throwUndefinedForReified();
                throw null;
            }
            // An empty array reaches this point and yields a new, empty mutable list.
            return arrayList;
        } catch (Throwable throwable) {
            // Any throwable, checked or not, leaves this method unchanged rather than wrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
