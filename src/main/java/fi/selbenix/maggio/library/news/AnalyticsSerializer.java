/*
 * Converts nested analytics maps into Gson trees. Gson calls the JsonSerializer method, which
 * routes the map through the Object dispatcher. The dispatcher turns null, strings, booleans and
 * numbers into JSON null or primitives, and recurses into the map and list overloads for nested
 * structures. Values of any other type are logged and written as JSON null instead of failing.
 */
package fi.selbenix.maggio.library.news;

import kotlin.jvm.internal.Intrinsics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;


final class AnalyticsSerializer implements JsonSerializer<Map<String, ? extends Object>> {
    /**
     * Each nested map or list re-enters here for its own elements, so the output mirrors the
     * nesting of the input.
     */
    public final JsonElement serialize(Object obj) {
        if (obj == null) {
            JsonNull jsonNull = JsonNull.INSTANCE;
            Intrinsics.checkNotNullExpressionValue(jsonNull, "INSTANCE");
            return jsonNull;
        } else if (obj instanceof String) {
            return new JsonPrimitive((String) obj);
        } else {
            if (obj instanceof Boolean) {
                return new JsonPrimitive((Boolean) obj);
            }
            if (obj instanceof Number) {
                return new JsonPrimitive((Number) obj);
            }
            if (obj instanceof Map) {
                return serialize((Map) obj);
            }
            if (obj instanceof List) {
                return serialize((List) obj);
            }
            Log.error("Unable to serialize value " + obj);
            JsonNull jsonNull = JsonNull.INSTANCE;
            Intrinsics.checkNotNullExpressionValue(jsonNull, "INSTANCE");
            return jsonNull;
        }
    }

    @Override
    public JsonElement serialize(Map<String, ? extends Object> map, Type type, JsonSerializationContext jsonSerializationContext) {
        // The cast to Object selects the dispatcher instead of the Map overload. A null map
        // therefore yields JsonNull rather than failing the Map overload's non-null check.
        return serialize((Object) map);
    }

    public final JsonObject serialize(Map<?, ?> map) {
        Intrinsics.checkNotNullParameter(map, "map");
        JsonObject jsonObject = new JsonObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object key = entry.getKey();
            // Entries with non-String keys are logged and left out of the object rather than
            // converted to strings.
            if (key instanceof String) {
                jsonObject.add((String) key, serialize(entry.getValue()));
            } else {
                Log.error("Unable to serialize entry.key " + key);
            }
        }
        return jsonObject;
    }

    public final JsonArray serialize(List<?> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        JsonArray jsonArray = new JsonArray();
        for (Object obj : list) {
            jsonArray.add(serialize(obj));
        }
        return jsonArray;
    }

    public AnalyticsSerializer() {
    }
}
