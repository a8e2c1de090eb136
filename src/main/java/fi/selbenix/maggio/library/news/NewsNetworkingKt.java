/*
 * Copies one byte stream into another, and turns JSON text into plain Java maps and lists.
 * parseArticleFields reads a single top-level value and hands an object to parseArticleObject.
 * That method walks the object's keys and passes each value to parseArticleValue.
 * parseArticleValue recurses into parseArticleObject for nested objects and parseArticleArray for
 * arrays, and returns other values unchanged. JSON null becomes Java null, which objects drop and
 * arrays keep.
 */
package fi.selbenix.maggio.library.news;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import fi.selbenix.common.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class NewsNetworkingKt {
    /**
     * Reads up to 8192 bytes at a time until read returns -1, and writes only the c bytes that
     * each read filled. The finally block flushes and closes dst and then closes source, whether
     * the copy succeeds or fails.
     */
    static final void download(InputStream source, OutputStream dst) {
        try {
            try {
                byte[] buffer = new byte[8192];

                while (true) {
                    int c = source.read(buffer);

                    if (c == -1) {
                        break;
                    }

                    dst.write(buffer, 0, c);
                }
            } finally {
                dst.flush();
                dst.close();

                source.close();
            }
        } catch (Throwable undeclared$) {
            // A checked IOException from the streams leaves this method unwrapped, even though the
            // method declares no exception.
            throw rethrow$(undeclared$);
        }
    }

    private static final List<Object> parseArticleArray(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<>();
        int count = array.length();

        for (int i = 0; i < count; i++) {
            Object value = array.get(i);
            Intrinsics.checkNotNullExpressionValue(value, "value");
            // Null elements stay in the list as null, so each index still matches its position in
            // the JSON array.
            list.add(parseArticleValue(value));
        }

        return list;
    }

    /**
     * Returns an empty map when the top-level value is not an object; for the text [1,2], an error
     * is logged and emptyMap comes back. Malformed JSON makes nextValue throw JSONException
     * instead.
     */
    static final Map<String, Object> parseArticleFields(String json) throws JSONException {
        Object obj = new JSONTokener(json).nextValue();
        Map<String, Object> map = null;
        JSONObject jsonObject = obj instanceof JSONObject ? (JSONObject) obj : null;
        if (jsonObject == null) {
            Log.error("Failed to parse article value");
        } else {
            map = parseArticleObject(jsonObject);
        }

        if (map != null) {
            return map;
        } else {
            return MapsKt.emptyMap();
        }

    }

    private static final Map<String, Object> parseArticleObject(JSONObject obj) throws JSONException {
        // LinkedHashMap keeps the keys in the order obj.keys() yields them.
        Map<String, Object> result = new LinkedHashMap<>();
        Iterator<String> iterator = obj.keys();
        Intrinsics.checkNotNullExpressionValue(iterator, "keys");

        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = obj.get(key);
            Intrinsics.checkNotNullExpressionValue(value, "value");
            Object parsedValue = parseArticleValue(value);

            // JSON nulls are left out of the resulting map
            if (parsedValue == null) {
                continue;
            }

            Intrinsics.checkNotNullExpressionValue(key, "key");
            result.put(key, parsedValue);
        }

        return result;
    }

    /**
     * JSONObject.NULL is checked first, so a JSON null never reaches the instanceof tests.
     */
    private static final Object parseArticleValue(Object obj) throws JSONException {
        if (Intrinsics.areEqual(obj, JSONObject.NULL)) {
            return null;
        } else if (obj instanceof JSONObject) {
            return parseArticleObject((JSONObject)obj);
        } else {
            // Strings, numbers and booleans pass through as the org.json objects that get
            // returned.
            return obj instanceof JSONArray ? parseArticleArray((JSONArray)obj) : obj;
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
