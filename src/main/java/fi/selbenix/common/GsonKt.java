/*
 * Helpers for reading typed values out of a Gson JsonObject tree. arrayWithName, objectWithName
 * and getStringValueOrNull return null when a name is missing or the value has another type.
 * tryObjectWithName throws JsonParseException instead, for callers that treat a missing object as
 * malformed input.
 */
package fi.selbenix.common;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import kotlin.jvm.internal.Intrinsics;

public final class GsonKt {
    public static final JsonArray arrayWithName(JsonObject jsonObject, String name) {
        JsonElement jsonElement;
        // JsonObject.get returns null for an absent name and JsonNull for an explicit null;
        // neither is a JsonArray, so both give null.
        JsonElement jsonElement2 = jsonObject.get(name);
        if (jsonElement2 instanceof JsonArray) {
            jsonElement = jsonElement2;
        } else {
            jsonElement = null;
        }
        return (JsonArray) jsonElement;
    }

    public static final String getStringValueOrNull(JsonPrimitive jsonPrimitive) {
        // Only JSON strings count: the number 5 gives null, while the string "5" gives "5".
        if (jsonPrimitive.isString()) {
            return jsonPrimitive.getAsString();
        }
        return null;
    }

    public static final String getStringValueOrNull(JsonElement jsonElement) {
        JsonPrimitive jsonPrimitive;
        // Objects, arrays and JsonNull are not primitives, so they give null.
        if (jsonElement instanceof JsonPrimitive) {
            jsonPrimitive = (JsonPrimitive) jsonElement;
        } else {
            jsonPrimitive = null;
        }
        return jsonPrimitive != null ? getStringValueOrNull(jsonPrimitive) : null;
    }

    public static final JsonObject objectWithName(JsonObject jsonObject, String name) {
        JsonElement jsonElement;
        JsonElement jsonElement2 = jsonObject.get(name);
        if (jsonElement2 instanceof JsonObject) {
            jsonElement = jsonElement2;
        } else {
            jsonElement = null;
        }
        return (JsonObject) jsonElement;
    }

    public static final JsonObject tryObjectWithName(JsonObject jsonObject, String name) {
        // A name present with a JSON null value passes has() and then fails the type check below.
        if (jsonObject.has(name)) {
            JsonElement jsonElement = jsonObject.get(name);
            if (jsonElement instanceof JsonObject) {
                return (JsonObject) jsonElement;
            }
            throw new JsonParseException("Expected value with name " + name + " in " + jsonObject + " to be an object");
        }
        throw new JsonParseException("Expected to find array with name " + name + " in " + jsonObject);
    }

    // Has a reified type parameter, so it only works when inlined by the Kotlin compiler.
    private static final <T> T valueWithName(JsonObject jsonObject, String name) {
        jsonObject.get(name);
        Intrinsics.throwUndefinedForReified();
        throw null;
    }
}
