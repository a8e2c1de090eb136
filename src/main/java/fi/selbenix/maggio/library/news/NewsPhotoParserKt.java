/*
 * Reads a JSON member as a string only when it is a string primitive. It returns null when the
 * member is missing or is JSON null, an object, an array, a number or a boolean.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;


public final class NewsPhotoParserKt {
    public static final String parseString(String key, JsonObject dict) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(dict, "dict");
        return parseString(dict.get(key));
    }

    /**
     * Numbers are not converted: 42 gives null, not "42".
     */
    public static final String parseString(JsonElement jsonElement) {
        if (jsonElement == null) {
            return null;
        } else {
            if (!jsonElement.isJsonPrimitive()) {
                return null;
            } else {
                JsonPrimitive jsonPrimitive = jsonElement.getAsJsonPrimitive();
                if (!jsonPrimitive.isString()) {
                    return null;
                } else {
                    return jsonPrimitive.getAsString();
                }
            }
        }
    }
}
